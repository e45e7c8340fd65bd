/*
 * Sets the gcreditguarantee flag on each guarantee contract row of a bill, true when that contract
 * is among the guarantee use records of the bill's credit limit.
 */
package kd.tmc.fbp.common.helper;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * Guarantee contract rows (entry_gcontract) of a bill.
 */
public class GuaranteeEntryHelper {

    /** Marks the rows whose contract guarantees the bill's credit limit (gcreditguarantee). */
    public static void setCreditGuarantee(IDataModel model) {
        String limitProp = GuaranteeUseHelper.getBizPropName(model.getDataEntityType().getName(), "head_creditlimit");
        // Bills without the contract entry or a credit limit field are left untouched.
        if (model.getProperty("entry_gcontract") == null || model.getProperty(limitProp) == null) {
            return;
        }
        DynamicObject creditLimit = (DynamicObject) model.getValue(limitProp);
        // Org 0 takes the records of every debtor org; with no limit chosen the set is empty, so
        // each row is set false.
        Set<Long> contracts = creditLimit == null ? Collections.emptySet()
                : GuaranteeUseHelper.getGuaconBills(creditLimit.getLong("id"), 0L).stream()
                .map(g -> g.getLong("gcontract")).collect(Collectors.toSet());
        for (int i = 0; i < model.getEntryRowCount("entry_gcontract"); i++) {
            DynamicObject contract = (DynamicObject) model.getValue("gcontract", i);
            model.setValue("gcreditguarantee", contract != null && contracts.contains(contract.getLong("id")), i);
        }
    }
}
