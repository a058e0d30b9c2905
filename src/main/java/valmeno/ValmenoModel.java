package valmeno;

import java.awt.Image;
import java.awt.image.VolatileImage;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import sos.awt.ScalableImage;
import sos.threedim.Object3D;

/**
 * a model of valmeno application.
 */
public class ValmenoModel implements Serializable {

    /** no image data */
    private static final int NO_IMAGE = -1;

    /** objects, one list per group. */
    private ArrayList<ArrayList<Object3D>> objects = new ArrayList<ArrayList<Object3D>>();

    /** images. */
    private ArrayList<ScalableImage> images = new ArrayList<ScalableImage>();

    /**
     * add a new empty group.
     */
    public void addGroup() {
        objects.add(new ArrayList<Object3D>());
    }
    
    /**
     * get the number of groups.
     * 
     * @return number of group
     */
    public int getGroupNumber() {
        return objects.size();
    }

    /**
     * add obj to group whose index is groupIndex.
     * 
     * @param groupIndex index of the group
     */
    public void addObject(int groupIndex, Object3D obj) {
        getObjects(groupIndex).add(obj);
    }

    /**
     * get the objects of a group.
     * 
     * @param groupIndex
     * @return objects of the group, null if the index is invalid
     */
    public ArrayList<Object3D> getObjects(int groupIndex) {
        if((0<=groupIndex)&&(groupIndex<objects.size())){
        	return objects.get(groupIndex);
        }else{
        	return null;
        }
    }

    /**
     * get obj whose group index is groupIndex and object index is objectIndex.
     *
     * @param groupIndex
     * @param objectIndex
     * @return the object, null if an index is invalid
     */
    public Object3D getObject(int groupIndex, int objectIndex) {
    	ArrayList<Object3D> groupedObject = getObjects(groupIndex);
        if(groupedObject != null &&
        		(0<=objectIndex)&&(objectIndex<groupedObject.size())){
        	return groupedObject.get(objectIndex);
        }else{
        	return null;
        }
    }

    /**
     * add an image.
     * 
     * @param img the image
     */
    public void addImage(ScalableImage img){
    	images.add(img);
    }

    /**
     * set a new image.
     * 
     * @param imageIndex image index
     * @param img the image
     */
    public void setImage(int imageIndex, Image img){
    	ScalableImage scImg = new ScalableImage();
    	scImg.setImage(img);
    	images.set(imageIndex, scImg);
    }

    /**
     * set a image.
     * 
     * @param imageIndex image index
     * @param scImg the image
     */
    public void setImage(int imageIndex, ScalableImage scImg){
    	images.set(imageIndex, scImg);
    }

    /**
     * @return the number of image
     */
    public int getImageNumber(){
        return images.size();
    }

    /**
     * get the number of object.
     * 
     * @param groupIndex group index
     * @return objects number
     */
    public int getObjectNumber(int groupIndex) {
        return objects.get(groupIndex).size();
    }

    /**
     * get the number of vertex.
     *
     * @param groupIndex group index
     * @param objectIndex object index
     * @return vertex number
     */
    public int getVertexNumber(int groupIndex, int objectIndex) {
        if(groupIndex < 0 || objectIndex < 0) {
            return 0;
        }

        // no such group, or no such object in it: nothing to count
        if(objects.size() <= groupIndex || objects.get(groupIndex).size() <= objectIndex) {
            return 0;
        }

        return objects.get(groupIndex).get(objectIndex).getVertexNumber();
    }


    /**
     * write data to file.
     * supportable interface : Serializable, Externalizable.
     * 
     * @param f destination stream
     * @throws IOException if the data cannot be written
     */
    public void writeObject(FileOutputStream f) throws IOException {
        try {
            ObjectOutputStream out = new ObjectOutputStream(f);
            out.writeObject(objects);
            out.writeObject(images);
            out.flush();
        }catch(NotSerializableException e) {
            e.printStackTrace();
            throw e;
        }catch(Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * read data from file.
     * supportable interface : Serializable, Externalizable.
     * 
     * @param f source stream
     * @param canvas canvas set to every loaded image
     * @throws IOException if the data cannot be read
     * @throws ClassNotFoundException if the data holds an unknown class
     */
    public void readObject(FileInputStream f, VolatileImage canvas)
            throws IOException, ClassNotFoundException {
        try {
        	ObjectInputStream in = new ObjectInputStream(f);
            ArrayList<ArrayList<Object3D>> groups = (ArrayList<ArrayList<Object3D>>)in.readObject();
            images = (ArrayList<ScalableImage>)in.readObject();
            objects = groups;
            for(int i = 0; i < images.size(); i++){
	        	ScalableImage img = images.get(i);
	        	img.setCanvas(canvas);
	        	img.setFullSrc();
            }
        }catch(Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * get a image.
     * 
     * @param imageIndex image index
     * @return ScalableImage, null if the number is negative
     */
    public ScalableImage getScalableImage(int imageIndex) {
        if (imageIndex < 0) {
            return null;
        }

        return images.get(imageIndex);
    }
}
