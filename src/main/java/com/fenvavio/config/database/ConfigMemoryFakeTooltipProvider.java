/*
 * Shows a hand-built tooltip window over rows of a table whose items carry ConfigMemory data. The
 * constructor registers one stateful listener on the table. A hover over such a row opens a small
 * tool shell whose label text comes from formatTooltip, and a key press, a mouse move or disposal
 * of the table closes it. A second listener on the label closes the shell when the mouse moves
 * over it, leaves it or clicks it. A click first re-selects the row under the tip, so the table
 * behaves as if it had been clicked.
 */
package com.fenvavio.config.database;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public class ConfigMemoryFakeTooltipProvider {

    /**
     * Unit suffixes, indexed by how many times formatTooltip divided the size by 1024.
     */
    final private String[] sizeTable = new String[] {
        "",
        "k",
        "M"
    };

    private static final double ONE_K = 1024d;

    TableViewer tableViewer;

    public ConfigMemoryFakeTooltipProvider(TableViewer tableViewer) {
        super();
        this.tableViewer = tableViewer;
        addFakeTooltip();
    }

    /*
     * Provide a fake tooltip for the configuration table. It is shown when the mouse hovers over a memory row and is
     * dismissed on mouse move, key press or disposal of the table, or on mouse down, mouse move or mouse exit over the
     * tooltip itself.
     */
    private void addFakeTooltip() {
        final Table table = tableViewer.getTable();
        final Listener labelListener = new Listener() {
            @Override
            public void handleEvent(Event event) {
                Label label = (Label) event.widget;
                Shell shell = label.getShell();
                switch (event.type) {
                case SWT.MouseDown:
                    Event e = new Event();
                    // The row comes from the label's data, which is set when the tip is built.
                    e.item = (TableItem) label.getData("_TABLEITEM"); //$NON-NLS-1$
                    // Assuming table is single select, set the selection as if
                    // the mouse down event went through to the table
                    table.setSelection(new TableItem[] { (TableItem) e.item });
                    table.notifyListeners(SWT.Selection, e);
                    // fall through
                    //$FALL-THROUGH$
                case SWT.MouseMove:
                case SWT.MouseExit:
                    shell.dispose();
                    break;
                }
            }
        };

        Listener tableListener = new Listener() {
            // The open tooltip and its label, kept between events; both are reset to null after
            // disposal so later key presses or mouse moves do nothing.
            Shell        tip    = null;
            Label        label  = null;
            @Override
            public void handleEvent(Event event) {
                switch (event.type) {
                case SWT.KeyDown:
                case SWT.MouseMove:
                case SWT.Dispose:
                    if (tip == null)
                        break;
                    tip.dispose();
                    tip = null;
                    label = null;
                    break;
                case SWT.MouseHover:
                    Object data = null;
                    // event.x and event.y are table coordinates, so getItem finds the row under
                    // the cursor; empty space, or a row without ConfigMemory data, shows nothing.
                    TableItem item = table.getItem(new Point(event.x, event.y));
                    if (item != null) {
                        data = item.getData();
                    }

                    if (data instanceof ConfigMemory) {
                        // Any earlier tip still open is closed first, so only one exists at a
                        // time.
                        if (tip != null && !tip.isDisposed())
                            tip.dispose();
                        tip = new Shell(event.display.getActiveShell(), SWT.ON_TOP | SWT.TOOL);
                        tip.setLayout(new FillLayout());
                        label = new Label(tip, SWT.NONE);
                        label.setForeground(event.display
                            .getSystemColor(SWT.COLOR_INFO_FOREGROUND));
                        label.setBackground(event.display
                            .getSystemColor(SWT.COLOR_INFO_BACKGROUND));
                        label.setData("_TABLEITEM", item); //$NON-NLS-1$
                        label.setText(formatTooltip((ConfigMemory) data));
                        label.addListener(SWT.MouseExit, labelListener);
                        label.addListener(SWT.MouseDown, labelListener);
                        label.addListener(SWT.MouseMove, labelListener);
                        Point size = tip.computeSize(SWT.DEFAULT, SWT.DEFAULT);
                        // Placed 10 pixels right of the cursor, converted to display coordinates
                        // because the shell is top-level.
                        Point pt = table.toDisplay(event.x + 10, event.y);
                        tip.setBounds(pt.x, pt.y, size.x, size.y);
                        tip.setVisible(true);
                    }
                }
            }
        };
        table.addListener(SWT.Dispose, tableListener);
        table.addListener(SWT.KeyDown, tableListener);
        table.addListener(SWT.MouseMove, tableListener);
        table.addListener(SWT.MouseHover, tableListener);
    }

    /**
     * Divides the byte size by 1024 at most twice, and only while it is strictly above 1024, then
     * picks a whole-number or two-decimal format. 0x20000 (131072) becomes 128 and shows as 128k.
     * 0x600 (1536) becomes 1.5 and shows as 1.50k. Exactly 1024 stays 1024 with no suffix, and 2
     * GiB stops at 2048M.
     */
    private String formatTooltip(ConfigMemory configMemory) {
        int index = 0;
        double size = configMemory.getSize();
        if (size > ONE_K) {
            size = size / ONE_K;
            index++;
        }
        if (size > ONE_K) {
            size = size / ONE_K;
            index++;
        }

        String baseTip;
        if ((Math.floor(size) - size) == 0) {
            baseTip = String.format("%1$s(%2$s) Alias=%7$s: Location=0x%3$x Size=0x%4$x (%5$.0f%6$s)",
                    configMemory.getName(),
                    configMemory.getMemoryName(),
                    configMemory.getLocation(),
                    configMemory.getSize(),
                    size,
                    sizeTable[index],
                    configMemory.getAlias());
        } else {
            baseTip = String.format("%1$s(%2$s) Alias=%7$s: Location=0x%3$x Size=0x%4$x (%5$.2f%6$s)",
                    configMemory.getName(),
                    configMemory.getMemoryName(),
                    configMemory.getLocation(),
                    configMemory.getSize(),
                    size,
                    sizeTable[index],
                    configMemory.getAlias());
        }

        // Notes are added for the first flash and the first RAM in alias order.
        if (configMemory.isDefaultFlash()) {
            baseTip = baseTip.concat("\nDefault area for code and rodata");
        }

        if (configMemory.isDefaultRAM()) {
            baseTip = baseTip.concat("\nDefault area for data, stack and heap)");
        }

        return baseTip;
    }

}
