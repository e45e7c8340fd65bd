/*
 * Stand-in of the platform's main entity type: an entity or form with its main-org field, its
 * function-type flag and the buttons and panels its form declares.
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    String mainOrg;
    boolean function;
    final List<String> buttons = new ArrayList<>();
    final List<String> panels = new ArrayList<>();

    public MainEntityType(String name) {
        super(name);
    }

    public String getMainOrg() {
        return mainOrg;
    }

    public List<String> getButtons() {
        return buttons;
    }

    public List<String> getPanels() {
        return panels;
    }
}
