/*
 * Stand-in of the platform's entry grid control.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {

    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();

    public EntryGrid(String key, IFormView view) {
        super(key, view);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    /** The user clicks the hyperlink of a cell. */
    public void hyperLinkClick(String fieldName, int row) {
        hyperListeners.forEach(l -> l.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, row)));
    }
}
