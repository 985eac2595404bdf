package com.jalvora.id_638564403804898758.application.util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chooses an image URL from a list of sizes for a target box.
 */
public class ImagesHelper {

    /**
     * Picks the URL of the first image in the array that is large enough for the target size.
     * @param targetX    wanted width
     * @param targetY    wanted height
     * @param imageArray JSON array of images with width, height and url
     * @param fill       true if the image has to exceed both dimensions, false if one is enough
     * @return the URL of the chosen image, or the last one if none fits
     */
    public String getAppropriateURL(int targetX, int targetY, JSONArray imageArray, boolean fill){
        ArrayList<Image> availableImages = getArrayListImages(imageArray);
        String url;
        // Takes the first match in array order, so the array is expected to be sorted smallest
        // first.
        for(int i = 0; i < availableImages.size(); i++){
            if (!fill){ //Fill false -> output image should not be smaller than target size
                // Comparisons are strict, so an image exactly equal to the target size does not
                // count as a match.
                if(availableImages.get(i).getX() > targetX || availableImages.get(i).getY() > targetY){
                    url = availableImages.get(i).getUrl();
                    return url;
                }
            } else { //FILL true -> output image should fill given size
                if(availableImages.get(i).getX() > targetX && availableImages.get(i).getY() > targetY){
                    url = availableImages.get(i).getUrl();
                    return url;
                }
            }
        }
        //in case of no image found return last image -> should be the biggest one.
        url = availableImages.get(availableImages.size()-1).getUrl();
        return url;
    }

    /**
     * Entries missing width, height or url are skipped, so indexes can shift relative to the JSON
     * array.
     */
    private ArrayList<Image> getArrayListImages(JSONArray imagesArray){
        ArrayList<Image> images = new ArrayList<>();
        JSONObject currentImage;
        for(int i = 0; i < imagesArray.length(); i++){
            try {
                currentImage = imagesArray.getJSONObject(i);
                int x = currentImage.getInt("width");
                int y = currentImage.getInt("height");
                String url = currentImage.getString("url");
                images.add(new Image(x , y, url));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return images;
    }

    class Image{
        int x;
        int y;
        String url;
        public Image(int x, int y, String url){
            this.x = x;
            this.y = y;
            this.url = url;
        }
        public int getX(){
            return x;
        }
        public int getY(){
            return y;
        }
        public String getUrl(){
            return url;
        }
    }
}
