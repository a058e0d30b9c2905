package valmeno;

import java.awt.Color;

/**
 * ObjectColor class. holds the colors used to draw objects.
 */
public class ObjectColor {
    
    /** main model */
    private ValmenoModel model;
    
    /** object color */
    private Color base;
    
    /** object color */
    private Color focused;
    
    /** object color */
    private Color selected;
    
    /** object color */
    private Color notVisible;
    
    /**
     * Creates a new instance of ObjectColor.
     * 
     * @param model main model
     */
    public ObjectColor(ValmenoModel model) {
        this.model = model;
    }
    
    /**
     * set colors.
     * 
     * @param base base color
     * @param focused focused color
     * @param selected selected color
     * @param notVisible not visible color
     */
    public void setColors(Color base, Color focused, Color selected, Color notVisible) {
        setBase(base);
        setFocused(focused);
        setSelected(selected);
        setNotVisible(notVisible);
    }
    
    /**
     * get base color.
     */
    public Color getBase() {
        return base;
    }
    
    /**
     * set base color.
     * 
     * @param base the base
     */
    public void setBase(Color base) {
        this.base = base;
    }
    
    /**
     * get foused color.
     */
    public Color getFocused() {
        return focused;
    }
    
    /**
     * set focused color.
     * 
     * @param focused the focused
     */
    public void setFocused(Color focused) {
        this.focused = focused;
    }
    
    /**
     * get selected color.
     */
    public Color getSelected() {
        return selected;
    }
    
    /**
     * set selected color.
     * 
     * @param selected the selected
     */
    public void setSelected(Color selected) {
        this.selected = selected;
    }
    
    /**
     * get not visible color.
     */
    public Color getNotVisible() {
        return notVisible;
    }
    
    /**
     * set not visible color.
     * 
     * @param notVisible the not visible color
     */
    public void setNotVisible(Color notVisible) {
        this.notVisible = notVisible;
    }
}
