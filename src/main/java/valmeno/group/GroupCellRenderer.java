package valmeno.group;

public class GroupCellRenderer extends javax.swing.JPanel implements 
        javax.swing.ListCellRenderer{
    
    private javax.swing.JTextField jTextGroupName;
    private javax.swing.JToggleButton jToggleVisible;
    
    /**
     * creates new GroupCellRenderer
     */
    public GroupCellRenderer() {
        initComponents();
    }
    
    /**
     * get cell renderer
     *
     * @param list the list
     * @param value the value
     * @param index the index
     * @return this panel
     */
    public java.awt.Component getListCellRendererComponent(javax.swing.JList list, 
    		Object value, int index, boolean isSelected, 
            boolean cellHasFocus) {
    	GroupListModel listModel = (GroupListModel)list.getModel();
        jTextGroupName.setText(value.toString());
        try {
            jToggleVisible.setSelected(listModel.isVisibleAt(index));
        }catch(java.util.NoSuchElementException e) {
            // no visibility flag for this index: keep the toggle as it is
        }
        if (isSelected) {	//選択されている
            jTextGroupName.setForeground(java.awt.Color.red);
            jTextGroupName.setBackground(list.getSelectionBackground());
        }else {
            jTextGroupName.setForeground(java.awt.Color.black);
            jTextGroupName.setBackground(list.getBackground());
        }
        setEnabled(list.isEnabled());
    	return this;
    } 
    
    /**
     * check whether x & y in CheckBox
     *
     * @param x x position
     * @param y y position
     * @return true if the point is inside jToggleVisible
     */
    public boolean isInCheckBox(int x, int y) {
    	return jToggleVisible.contains(x - jToggleVisible.getX(), y - jToggleVisible.getY());
    }
    
    /** This method is called from within the constructor to
    * initialize the form.
    */
    private void initComponents() {
        jToggleVisible = new javax.swing.JToggleButton();
        jTextGroupName = new javax.swing.JTextField();
        
        setMinimumSize(new java.awt.Dimension(100, 30));
        setPreferredSize(new java.awt.Dimension(100, 30));
        
        jToggleVisible.setIcon(new javax.swing.ImageIcon(getClass().getResource("/resources/eyeClose.gif")));
        jToggleVisible.setMargin(new java.awt.Insets(0, 0, 0, 0));
        jToggleVisible.setSelectedIcon(new javax.swing.ImageIcon(getClass().getResource("/resources/eyeOpen.gif")));
        add(jToggleVisible);
        
        jTextGroupName.setEditable(false);
        jTextGroupName.setText("obj");
        jTextGroupName.setMinimumSize(new java.awt.Dimension(80, 19));
        jTextGroupName.setPreferredSize(new java.awt.Dimension(80, 19));
        add(jTextGroupName);
              
    }
    
}
