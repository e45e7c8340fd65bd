package kd.tmc.fbp.common.helper;

import kd.bos.orm.query.QFilter;

/**
 * Filters of bank accounts (bd_accountbanks).
 */
public class TmcAccountHelper {

    /** The accounts the org holds. */
    public static QFilter getAccountBankFilterByOrg(long orgId) {
        return new QFilter("company", "=", orgId);
    }
}
