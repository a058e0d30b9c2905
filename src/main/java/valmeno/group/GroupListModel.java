package valmeno.group;

/**
 * list model of groups, holding a visibility flag for each group.
 */
public class GroupListModel extends javax.swing.DefaultListModel {
    
    /** visibility flag of each group */
    private java.util.ArrayList<Boolean> visible = new java.util.ArrayList<Boolean>();
    
    /** DEFAULT_SELECTED */
    private static final boolean DEFAULT_SELECTED = true;
    
    /**
     * is visible.
     * 
     * @param index group's index
     * @return isSelected
     * @throws java.util.NoSuchElementException if there is no flag at index.
     */
    public boolean isVisibleAt(int index) {
        Boolean obj = (0 <= index && index < visible.size()) ? visible.get(index) : null;
        if(obj == null) {
            throw new java.util.NoSuchElementException();
        }
        return obj.booleanValue();
    }
    
    /**
     * set visible.
     * 
     * @param index group's index
     * @param selected set isSelected 
     * @throws java.util.NoSuchElementException if there is no group at index.
     */
    public void setVisibleAt(int index, boolean selected) {
    	
        if(get(index) == null) {
            throw new java.util.NoSuchElementException();
        }
    	visible.set(index, Boolean.valueOf(selected));
    }
    
    /**
     * add a new group.
     */
    @Override
	public synchronized void add(int index, Object obj) {
        super.add(index, obj);
        visible.add(index, Boolean.valueOf(DEFAULT_SELECTED));
    }
    
    /**
     * insert a new group.
     */
    @Override
	public synchronized void insertElementAt(Object obj, int index) {
        super.insertElementAt(obj, index);
        visible.add(index, Boolean.valueOf(DEFAULT_SELECTED));
    }
    
    /**
     * add a new group.
     */
    @Override
	public synchronized void addElement(Object obj) {
        super.addElement(obj);
        visible.add(Boolean.valueOf(DEFAULT_SELECTED));
    }

    /**
     * remove a group.
     */
    @Override
	public synchronized void removeElementAt(int index) {
        visible.remove(index);
        super.removeElementAt(index);
    }

    /**
     * remove a group.
     */
    @Override
	public synchronized Object remove(int index) {
        visible.remove(index);
        return super.remove(index);
    }

    /**
     * remove a group.
     */
    @Override
	public synchronized boolean removeElement(Object obj) {
        int index = indexOf(obj);
        if(0 <= index) {
            visible.remove(index);
        }
        return super.removeElement(obj);
    }

    /**
     * remove the groups from fromIndex to toIndex, both included.
     */
    @Override
	public synchronized void removeRange(int fromIndex, int toIndex) {
        visible.subList(fromIndex, toIndex + 1).clear();
        super.removeRange(fromIndex, toIndex);
    }

    /**
     * remove every group.
     */
    @Override
	public synchronized void removeAllElements() {
        visible.clear();
        super.removeAllElements();
    }

    /**
     * remove every group.
     */
    @Override
	public synchronized void clear() {
        visible.clear();
        super.clear();
    }
}
