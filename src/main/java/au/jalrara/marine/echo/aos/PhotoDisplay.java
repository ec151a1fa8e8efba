/*
 * Draws a strip of photos side by side, with red lines linking each photo to its time on the
 * echogram. Each photo is as tall as the panel height less 60 and three quarters as wide as it is
 * tall. The scroll bar's value is the index of the leftmost photo, and any change to its model
 * repaints. Times are placed through the TimeLine given at construction.
 */
package au.jalrara.marine.echo.aos;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;

import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PhotoDisplay extends JPanel {
    protected Photo[] photos_;

    protected TimeLine timer_;
    
    protected JScrollBar bar_;


    public PhotoDisplay(TimeLine timer) {
        timer_ = timer;
        photos_ = new Photo[0];
        setMinimumSize( new Dimension(50, 50));
        bar_ = new JScrollBar(JScrollBar.HORIZONTAL);
        bar_.getModel().addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) { repaint(); }
        });
    }

    public void setPhotos(Photo[] photos) {
        Photo[] old = photos_;
        // The extent is how many whole photos fit, so a 460-high, 1000-wide panel gives 300-wide
        // photos and an extent of 3.
        int width = (getHeight() - 60) * 3 / 4;
        if(width < 1) width = 1;
        bar_.setValues(0, getWidth()/width, 0, photos.length);
        photos_ = photos;
        for (int i=0; i<old.length; i++) {
            old[i].dispose();
        }
        repaint();
    }

    public void paint(Graphics g) {
        int width  = getWidth();
        int height = getHeight();

        int picHeight = height - 60;
        int picWidth = picHeight * 3 / 4;

        int first = bar_.getValue();

        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);

        g.setColor(Color.RED);
        for (int i=0; i<photos_.length; i++) {
            int x = timer_.getX(photos_[i].getTimestamp());
            g.drawLine(x, 0, x, 10);
            // Lines run from the photo's time on the echogram down to the centre of its slot, even
            // for photos scrolled out of view.
            g.drawLine(x, 10, (i - first)*picWidth + picWidth/2, 50);
            if(i < first || (i - first)*picWidth >= width) continue;
            g.translate((i - first)*picWidth, 50);
            photos_[i].paint(g, picWidth, picHeight, new ImageObserver() {
                public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
                    repaint();
                    return false;
                }
            });
            g.translate(-(i - first)*picWidth, -50);
        }
    }
}
