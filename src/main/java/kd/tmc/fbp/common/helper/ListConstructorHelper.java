package kd.tmc.fbp.common.helper;

import kd.bos.form.ShowFormHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * Lists of bank accounts to pick from.
 */
public class ListConstructorHelper {

    /** The bank accounts of an internal org. */
    public static ListShowParameter getAccountbanksInfoShowParameter(Object orgId) {
        ListShowParameter lsp = ShowFormHelper.createShowListForm("bd_accountbanks", false);
        lsp.getListFilterParameter().getQFilters().add(TmcAccountHelper.getAccountBankFilterByOrg(Long.parseLong(orgId.toString())));
        return lsp;
    }

    /** The bank rows of a supplier. */
    public static ListShowParameter getSupplierBankInfoShowParameter(Object supplierId) {
        return partnerBanks("bd_supplier", supplierId);
    }

    /** The bank rows of a customer. */
    public static ListShowParameter getCustomerBankInfoShowParameter(Object customerId) {
        return partnerBanks("bd_customer", customerId);
    }

    private static ListShowParameter partnerBanks(String entity, Object partnerId) {
        ListShowParameter lsp = ShowFormHelper.createShowListForm(entity, false);
        lsp.getListFilterParameter().getQFilters().add(new QFilter("id", "=", partnerId));
        return lsp;
    }
}
