/*
 * Holds one photo's file and timestamp and draws the photo scaled into a given box. When paint
 * finds no decoded image, it starts a thread that loads the file through JAI's fileload operation
 * and tells the observer when done. The caller then repaints, and the next paint draws the cached
 * image. dispose drops the cached image.
 */
package au.jalrara.marine.echo.aos;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.File;
import java.util.Date;

import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;

public class Photo {
    
    protected Date timestamp;
    
    protected File imageFile;
    
    protected BufferedImage image_;
    
    protected int imageHeight_;
    
    public Date getTimestamp() {
        return timestamp;
    }
    
    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }
    
    public File getImageFile() {
        return imageFile;
    }
    
    public void setImageFile(File imageFile) {
        this.imageFile = imageFile;
    }
    
    /**
     * Draws at the Graphics origin, so callers translate first. Nothing is drawn on a paint that
     * starts a load.
     */
    public void paint(final Graphics g, final int picWidth, final int picHeight, final ImageObserver observe) {
        if(imageFile == null) return;
        if(image_ != null) {
            g.drawImage(image_, 0, 0, picWidth, picHeight, null);
        } else {
            new Thread(new Runnable() {
                public void run() { 
                    getImage(picWidth, picHeight, observe);
                }
            }, "getImage " + imageFile.getPath()).start();
        }
    }
    
    public BufferedImage getImage(final int width, final int height, ImageObserver observe) {
        RenderedOp im = JAI.create("fileload", imageFile.getPath());
        image_ = im.getAsBufferedImage();
        if(observe != null) {
            observe.imageUpdate(image_, ImageObserver.ALLBITS, 0, 0, width, height);
        }
        return image_;
    }
    
    public void dispose() {
        if(image_ != null) {
            image_.flush();
            image_ = null;
        }
    }
}
