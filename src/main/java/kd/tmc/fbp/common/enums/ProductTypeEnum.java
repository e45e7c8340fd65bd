/*
 * Maps each product to four codes: a trade type id, a product code, the bill form id and that
 * form's entity. getEnumByFormId finds a product from a form id, while the other fields are only
 * read through getters. Ids run in blocks by the product code's prefix, from 1001 to 1003 for the
 * loanbill codes up to 6001 for the lease contract.
 */
package kd.tmc.fbp.common.enums;

/**
 * Product types: id is the trade type id, value the product code, formId the bill form and
 * entity its entity.
 */
public enum ProductTypeEnum {
    /**
     * The three loan products share the entity cfm_loanbill but each has its own form id, so only
     * the form id tells them apart.
     */
    LOANBILL_B_L("1001", "loanbill_b_l", "cfm_loanbill_b_l", "cfm_loanbill"),
    LOANBILL_E_L("1002", "loanbill_e_l", "cfm_loanbill_e_l", "cfm_loanbill"),
    LOANBILL_BOND("1003", "loanbill_bond", "cfm_loanbill_bond", "cfm_loanbill"),
    LC_ARRIVAL("2001", "lc_arrival", "lc_arrival", "lc_arrival"),
    LC_LETTER("2002", "lc_letter", "lc_lettercredit", "lc_lettercredit"),
    LC_APPLY("2003", "lc_apply", "lc_applybill", "lc_applybill"),
    LC_RECEIPT("2004", "lc_receipt", "lc_receipt", "lc_receipt"),
    LC_PRESENT("2005", "lc_present", "lc_present", "lc_present"),
    LC_FORFAIT("2006", "lc_forfait", "lc_forfaiting", "lc_forfaiting"),
    LC_CHANGE("2007", "lc_change", "lc_changebill", "lc_changebill"),
    GM_LETTEROFGUARANTEE("3001", "gm_letterofguarantee", "gm_letterofguarantee", "gm_letterofguarantee"),
    GM_PLEDGEBILL("3002", "gm_pledgebill", "gm_pledgebill", "gm_pledgebill"),
    GM_GUARANTEECONTRACT("3003", "gm_guaranteecontract", "gm_guaranteecontract", "gm_guaranteecontract"),
    GM_RECEIVELETTER("3004", "gm_receiveletter", "gm_receiveletter", "gm_receiveletter"),
    SCF_FIN_CREDIT("4001", "scf_fincredit", "scf_fincredit", "scf_fincredit"),
    SCF_FIN_DEBTS("4002", "scf_findebts", "scf_findebts", "scf_findebts"),
    CFM_CREDITLIMIT("5001", "creditlimit", "cfm_creditlimit", "cfm_creditlimit"),
    FL_LEASE_CONTRACT_BILL("6001", "fl_leasecontract", "fl_leasecontractbill", "fl_leasecontractbill");

    private final String id;
    private final String value;
    private final String formId;
    private final String entity;

    ProductTypeEnum(String id, String value, String formId, String entity) {
        this.id = id;
        this.value = value;
        this.formId = formId;
        this.entity = entity;
    }

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    public String getFormId() {
        return formId;
    }

    public String getEntity() {
        return entity;
    }

    /** The product type of a bill form, or null. */
    public static ProductTypeEnum getEnumByFormId(String formId) {
        // A linear scan that returns the first match; the form ids are all distinct, so at most
        // one matches. A null id, or an entity name such as cfm_loanbill, matches none and yields
        // null.
        for (ProductTypeEnum type : values()) {
            if (type.formId.equals(formId)) {
                return type;
            }
        }
        return null;
    }
}
