/*
 * Draws a status message and an optional glossy progress bar onto the JVM's native splash screen.
 * Each setter stores its value in a field and calls updateScreen. That method erases a strip near
 * the bottom of the splash image, redraws the message and, when progressVisible is set, the bar,
 * then flushes with SplashScreen.update. All drawing goes through the one Graphics2D created in
 * the constructor. When no splash screen is configured, getSplashScreen returns null and every
 * update does nothing.
 */
package dms.client.framework.ui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.SplashScreen;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;

public class SplashScreenDecorator {

    private SplashScreen splashScreen;
    private Graphics2D g2d;
    private String message;
    private boolean progressVisible;
    private long progressRange;
    private long progressValue;
    private Dimension size;
    
    
    public SplashScreenDecorator() {
        
        splashScreen = SplashScreen.getSplashScreen();    
        
        // g2d and size are assigned only here, so every painting method relies on the null check
        // in updateScreen.
        if (splashScreen != null) {
            
            g2d = splashScreen.createGraphics();
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            size = splashScreen.getSize();
        }       
    }
    
    public void setMessage(String message) {
        
        // Only IllegalStateException is caught here, while the next two setters catch any
        // Exception. setProgressValue and incrementProgressValue let failures propagate.
        try {
            
            this.message = message;
        
            updateScreen();  
        }
        catch(IllegalStateException e) {
            
            System.out.println(e.getMessage());
        }
    }
    
    public void setProgressVisible(boolean progressVisible) {
        
        try {
            
            this.progressVisible = progressVisible;
            
            updateScreen();  
        }
        catch(Exception e) {
            
            System.out.println(e.getMessage());
        }
    } 
    
    public void setProgressRange(long progressRange) {
        
        try {
            
            this.progressRange = progressRange;
            
            updateScreen();  
        }
        catch(Exception e) {
            
            System.out.println(e.getMessage());
        }
        
    }
    
    public void setProgressValue(long progressValue) {
        
        // Values at or above progressRange are capped to it: with range 100, 150 stores 100 and 40
        // stores 40. The range should be set first, since with the initial range of 0 any
        // non-negative value stores 0.
        if(progressValue < progressRange)
            this.progressValue = progressValue;
        else if(progressValue < 0)
            this.progressValue = 0;
        else
            this.progressValue = this.progressRange;
        
        updateScreen();  
    }
    
    public void incrementProgressValue(long progressValue) {
        
        // Unlike setProgressValue, the sum is not capped against progressRange.
        this.progressValue += progressValue;
        updateScreen();  
    }
    
    private void updateScreen() {
            
        if (splashScreen != null) {
            
            // The strip is cleared before text and bar are painted over it, and only then is the
            // result pushed to the screen.
            clearPaintArea();
            paintText();
            
            if(progressVisible) {
                paintProgressBar();
            }
            
            try{ splashScreen.update(); } catch(IllegalStateException e) {/*XXX swallow invisible splash screens*/}
        }        
    }
    
    private void clearPaintArea() {
                
        // The Clear composite makes the fill erase pixels to transparent, removing the previous
        // text and bar from the bottom 100px between x=100 and width-100.
        g2d.setComposite(AlphaComposite.Clear);        
        g2d.fillRect(100, size.height - 100, size.width - 200, 100);   
    }
    
    private void paintText() {
        
        // This restores normal drawing after the Clear composite from clearPaintArea; without it,
        // the text would erase instead of draw.
        g2d.setPaintMode();
        
        Font currentFont = g2d.getFont();
        Font newFont = currentFont.deriveFont(Font.BOLD);
        g2d.setFont(newFont);
        g2d.setColor(Color.BLACK);
        
        FontMetrics fm = g2d.getFontMetrics();
        // message must already be non-null when any repaint happens, because its width is measured
        // here.
        int width = fm.stringWidth(message);   
        
        int ypos;
        
        // With the bar shown, the text sits 80px above the bottom, above the bar that starts 70px
        // above it.
        if(progressVisible)
            ypos = size.height - 80;
        else
            ypos = size.height - 65;
        
        g2d.drawString(message, (size.width-width)/2, ypos);
    }
    
    private void paintProgressBar() {        
        
        
        int x;
        int y;
        int w;
        int h;
        
        int ix;
        int iy;
        int iw; 
        int ih;

        //outer border
        x = 100;
        // For a 600x400 splash, the border is 400x17 at (100, 330), and the inner area inset by
        // 2px is 396x13.
        y = size.height - 70; 
        w = size.width - 200;
        h = 17;
        paintBorder(x, y, w, h);
        
        //inner depression
        ix = x + 2;
        iy = y + 2; 
        iw = w - 4;
        ih = h - 4;
        paintDepression(ix, iy, iw, ih); 
                
        //inner bar fill
        paintFiller(ix, iy, calculateProgressPosition(iw), ih);        
           
        //inner bar glossy cloud
        paintGlossy(ix, iy, iw, ih);
    }
    
    private int calculateProgressPosition(int w) {
        
        //avoid divide by zero errors here..
        if(progressRange == 0)
            return w;
        else
            return (int) (w * progressValue / progressRange);
    }
    
    private void paintBorder(int x, int y, int w, int h) {
       
        
        GradientPaint gp = new GradientPaint(x, y + 2, Color.GRAY.darker(), 
                                            x, y + h - 2, Color.BLACK);
        
        g2d.setPaint(gp);
        g2d.fillRect(x, y, w, h);       
    }
    
    private void paintDepression(int x, int y, int w, int h) {
        
        GradientPaint gp = new GradientPaint(x, y, Color.BLACK, 
                                            x, y + h, Color.GRAY);
        
        g2d.setPaint(gp);
        g2d.fillRect(x, y, w, h);       
    }
    
    private void paintFiller(int x, int y, int w, int h) {
                
        Color color1 = Color.decode("0x16a0c4");
        Color color2 = Color.decode("0x10596c");
        GradientPaint gp = new GradientPaint(x, y, color1, 
                                            x, y + h, color2);  
        g2d.setPaint(gp);
        g2d.fillRect(x, y, w, h);    
    }
    
    private void paintGlossy(int x, int y, int w, int h) {
       
        //inner screen glossy cloud
        Ellipse2D cloud = new Ellipse2D.Double(x + (-w/2) + 120, y + h/2.7, w*1.7,h*2.0);
        
        Area cloudArea = new Area(cloud);
        
        Area area = new Area(new Rectangle(x,y,w,h));
        
        area.subtract(cloudArea);
        
        cloudArea = area;
        
        cloudArea.intersect(new Area(new Rectangle(x,y,w,h)));
        
        // The highlight fades from white at 25% opacity at the top to fully transparent at the
        // bottom.
        GradientPaint gp = new GradientPaint(x, y, new Color(1.0f, 1.0f, 1.0f, 0.25f), 
                                            x, y + h, new Color(1.0f, 1.0f, 1.0f, 0.f));                                                
       
        g2d.setPaint(gp);
        g2d.fill(cloudArea);
    }
}
