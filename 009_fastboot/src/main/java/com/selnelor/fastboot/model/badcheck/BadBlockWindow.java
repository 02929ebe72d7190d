/*
 * Opens a standalone SWT window for bad-block information: a title, a strip where each bad address
 * of a BadBlockModel is drawn as a red line, a read-only text area listing the addresses one per
 * line, and a push button. main builds the window, and open runs the SWT event loop until the
 * shell is disposed. createContents makes a new model and fills the text area from it once, at
 * creation. The strip reads the model again on every paint.
 */
package com.selnelor.fastboot.model.badcheck;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class BadBlockWindow {

    protected Shell shell;
    private  Label labelTitle;
    private Text informationText;
    private Button button;
    private BadBlockModel badBlock;
    
    /**
     * Launch the application.
     * @param args
     */
    public static void main(String[] args) {
        try {
            BadBlockWindow window = new BadBlockWindow();
            window.open();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Open the window.
     */
    private void open() {
        // Blocks here, reading and dispatching events and sleeping when none is queued, until the
        // shell is disposed; an exception thrown out of it reaches main, which prints the stack
        // trace.
        Display display = Display.getDefault();
        createContents();
        shell.open();
        shell.layout();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }

    /**
     * Create contents of the window.
     */
    private void createContents() {
        // A fresh model starts with an empty address array, so the text list and the strip start
        // with no entries.
        badBlock = new BadBlockModel();
        shell = new Shell();
        shell.setSize(800, 600);
        shell.setText("坏块显示");
        GridLayout layout = new GridLayout(1,false);
        shell.setLayout(layout);
        
        final Composite composite = new Composite(shell, SWT.BORDER);
        composite.setToolTipText("ssss");
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        
        labelTitle = new Label(composite, SWT.NONE);
        labelTitle.setText("坏块信息");
        
        // The strip fills the width but not the height; heightHint fixes it at 50 pixels.
        final Composite imageComposite = new Composite(composite, SWT.BORDER);
        GridData imageComLayoutData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
        imageComLayoutData.heightHint = 50;
        imageComposite.setLayoutData(imageComLayoutData);
        imageComposite.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_GREEN));
        // Maps each address to a block index, adding 1 when it is not block-aligned, then scales
        // by width less 4 over the chip's block count. Example with block 524288, chip 8388608 (16
        // blocks) and width 404: address 1048576 gives 2.0 and x 50; 786432 gives 2.5 and x 62.
        imageComposite.addPaintListener(new PaintListener() {
            
            @Override
            public void paintControl(PaintEvent e) {
                GC gc = e.gc;
                gc.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
                float [] blockAddress = new float [badBlock.getBadAddress().length];
                int [] startAddress = new int[badBlock.getBadAddress().length];
                
                for (int i = 0; i < badBlock.getBadAddress().length; i++) {
                    if (((int) (badBlock.getBadAddress()[i]) % badBlock.getBlock()) != 0) {
                        blockAddress[i] = ((float)badBlock.getBadAddress()[i]/badBlock.getBlock()) + 1;
                    } else {
                        blockAddress[i] = ((float)badBlock.getBadAddress()[i]/badBlock.getBlock());
                    }
                    startAddress[i] = (int)(blockAddress[i] * (imageComposite.getSize().x - 4) / (badBlock.getChip()/badBlock.getBlock()));
                    if (i+1 < badBlock.getBadAddress().length) {
                        if (startAddress[i] != startAddress[i+1]) {
                            gc.drawLine(startAddress[i], 0, startAddress[i],60);
                        }
                    }
                    gc.drawLine(startAddress[i], 0, startAddress[i], 60);  
                } 
                
            }
        });
        
        informationText = new Text(composite, SWT.BORDER | SWT.READ_ONLY | SWT.MULTI);
        informationText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        // Appends each address in decimal followed by CRLF; the list is built once here, and
        // painting does not refresh it.
        for (int i = 0; i < badBlock.getBadAddress().length; i++) {
            String line = Long.toString(badBlock.getBadAddress()[i]);
            if (line != null) {
                informationText.append(line);
                informationText.append("\r\n");
            }
            
        }
        
        // Centered, with a fixed 120 by 30 size hint.
        button = new Button(composite, SWT.PUSH);
        GridData buttonGridData = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
        buttonGridData.widthHint = 120;
        buttonGridData.heightHint = 30;
        button.setLayoutData(buttonGridData);
        button.setText("查看坏块");
    }

}
