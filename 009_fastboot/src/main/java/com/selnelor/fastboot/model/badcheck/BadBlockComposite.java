/*
 * Draws a one-row bad-block map: on each paint it fills its client area green and draws a red
 * vertical line for every bad address in its own BadBlockModel. Each address becomes a block
 * index, which is scaled by the chip's block count onto the width less a 4-pixel margin.
 */
package com.selnelor.fastboot.model.badcheck;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class BadBlockComposite extends Composite {
    /**
     * Created with the model defaults; getBadBlock returns this same instance, so values set
     * through it are used by the next paint.
     */
    private BadBlockModel badBlock = new BadBlockModel();
    
    public BadBlockComposite(Composite parent, int style) {
        super(parent, style);
        setLayout(new GridLayout(1,false));
        createContents(this);
    }

    private void createContents(Composite parent) {
        parent.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_GRAY));
        parent.addPaintListener(new PaintListener() {
            
            @Override
            public void paintControl(PaintEvent e) {
                BadBlockComposite.this.handlePaint(e);
                
            }
        });
    }
    
    protected void handlePaint(PaintEvent e) {
        Composite control = (Composite) e.widget;
        GC gc = e.gc;
        int bottomY = control.getSize().y;
        int margin = 4;
        int clientAreaX = control.getSize().x - margin;
        gc.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_GREEN));
        gc.fillRectangle(control.getClientArea());
        gc.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
        float [] indexes = new float [getBadBlock().getBadAddress().length];
        int [] xOffset = new int[getBadBlock().getBadAddress().length];
        int block = getBadBlock().getBlock();
        
        for (int i = 0; i < getBadBlock().getBadAddress().length; i++) {
            long address = getBadBlock().getBadAddress()[i];
            // Example with block 524288: address 1048576 divides evenly and gives index 2.0, while
            // 786432 is divided by 524289 and gives about 1.5.
            if (address%block != 0) {
                indexes[i] = (float) address/(block+1);
            } else {
                indexes[i] = (float) address/block;
            }
            // With chip 8388608 the chip holds 16 blocks, so index 2.0 gives 0.125 and, at width
            // 404, x = 0.125 * 400 = 50.
            double percent = indexes[i]*1.0/(getBadBlock().getChip()/block);
            xOffset[i] = (int) (percent*clientAreaX);
            if (i+1 < xOffset.length) {
                if (xOffset[i] != xOffset[i+1]) {
                    gc.drawLine(xOffset[i], 0, xOffset[i],bottomY);
                }
            }
            gc.drawLine(xOffset[i], 0, xOffset[i],bottomY );  
        } 
    }

    public BadBlockModel getBadBlock() {
        return badBlock;
    }
}
