package kd.tmc.fbp.formplugin.list;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * Base of the treasury bill list plug-ins.
 */
public abstract class AbstractTmcBillBaseList extends AbstractListPlugin {

    /** The ids of the selected bills, each once. */
    public List<Long> getSelectedIdList() {
        return getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue)
                .map(pk -> Long.valueOf(pk.toString())).distinct().collect(Collectors.toList());
    }
}
