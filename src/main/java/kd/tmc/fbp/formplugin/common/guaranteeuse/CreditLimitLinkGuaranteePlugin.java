/*
 * Keeps the guarantee-contract entry "entry_gcontract" in step with the credit limit chosen on a
 * bill. When a head or entry credit limit or synccreditlimit changes, propertyChanged removes the
 * rows that came from the old limit's guarantee-use records and createNewEntryRow builds new rows
 * from the new limit's records, splitting an amount by each guarantee ratio and filling an
 * exchange rate. Importing a cdm_payablebill with a head credit limit repeats the rebuild. The
 * page-cache flag "isDeleteGuaranteeEntry" lets the plug-in's own deletions through
 * beforeDeleteRow, which otherwise refuses to delete rows marked gcreditguarantee. setEnable locks
 * the contract, rate and comment of those rows after binding and after each change.
 */
package kd.tmc.fbp.formplugin.common.guaranteeuse;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class CreditLimitLinkGuaranteePlugin extends AbstractBillPlugIn {

    /**
     * Runs after a bill is loaded, so rows carried from a credit limit show read-only from the
     * start.
     */
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.setEnable();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Only the first change-set entry is read; its row index matters for an entry-level credit
        // limit and is passed on to getBankSyncMap.
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        int rowIdx = e.getChangeSet()[0].getRowIndex();
        String entityName = this.getModel().getDataEntityType().getName();
        // Property names are resolved per bill type through getBizPropName, so one plug-in serves
        // several bill forms with different field names.
        String creditLimitProp = GuaranteeUseHelper.getBizPropName(entityName, "head_creditlimit");
        String entryCreditLimitProp = GuaranteeUseHelper.getBizPropName(entityName, "entry_creditlimit");
        String bizAmountProp = GuaranteeUseHelper.getBizPropName(entityName, "bizamount");
        if (propertyName.equals(creditLimitProp) || propertyName.equals(entryCreditLimitProp) || propertyName.equals("synccreditlimit")) {
            // When the form has a synccreditlimit property and it holds a value, the amount to
            // split becomes syncdrawamount instead of the bill's business amount.
            bizAmountProp = EmptyUtil.isNoEmpty(this.getModel().getProperty("synccreditlimit")) && EmptyUtil.isNoEmpty(this.getModel().getValue("synccreditlimit")) ? "syncdrawamount" : bizAmountProp;
            // A non-empty map restricts deletion to rows of its creditor, fills new rows with its
            // creditor fields, and supplies gsrcbizamount as the amount to split.
            Map<String, Object> bankSyncMap = GuaranteeUseHelper.getBankSyncMap(entityName, this.getModel(), rowIdx);
            Long orgId = this.getOrgId(entityName);
            // 选择授信额度，先删除原额度的分录，再带出新的额度分录
            if (EmptyUtil.isNoEmpty(oldValue)) {
                DynamicObjectCollection guaranteeUseBills = GuaranteeUseHelper.getGuaconBills(((DynamicObject)oldValue).getLong("id"), orgId);
                if (EmptyUtil.isNoEmpty(guaranteeUseBills)) {
                    Set<Long> ids = guaranteeUseBills.stream().map(o -> o.getLong("gcontract")).collect(Collectors.toSet());
                    List<Integer> removeIndexes = new ArrayList<>();

                    // Indexes are collected first and deleted in one call, because deleting inside
                    // the loop would shift the indexes of the rows still to be checked.
                    for(int index = 0; index < this.getModel().getEntryRowCount("entry_gcontract"); ++index) {
                        DynamicObject gContract = (DynamicObject)this.getModel().getValue("gcontract", index);
                        if (gContract != null && ids.contains(gContract.getLong("id"))) {
                            // With bank sync data, only rows whose creditor type and creditor both
                            // match are removed, so rows of other creditors survive a limit
                            // change.
                            if (!bankSyncMap.isEmpty()) {
                                String creditorType = (String)this.getModel().getValue("gcreditortype", index);
                                Long creditor = (Long)this.getModel().getValue("gcreditor", index);
                                if (EmptyUtil.isNoEmpty(creditorType) && creditorType.equals(bankSyncMap.get("gcreditortype")) && creditor != null && creditor.equals(bankSyncMap.get("gcreditor"))) {
                                    removeIndexes.add(index);
                                }
                            } else {
                                removeIndexes.add(index);
                            }
                        }
                    }

                    // Set just before deleting so beforeDeleteRow accepts this deletion of
                    // gcreditguarantee rows; beforeDeleteRow resets it to "no" when it sees it.
                    this.getView().getPageCache().put("isDeleteGuaranteeEntry", "yes");
                    this.getModel().deleteEntryRows("entry_gcontract", removeIndexes.stream().mapToInt(i -> i).toArray());
                }
            }

            if (EmptyUtil.isNoEmpty(newValue)) {
                // For loan applications, rows are rebuilt only when the creditor type is a settle
                // center; the early return also skips setEnable.
                if ("cfm_loan_apply".equals(entityName) && !CreditorTypeEnum.isSettleCenter((String)this.getModel().getValue("creditortype"))) {
                    return;
                }

                // The credit-use record's creditratio scales every guarantee ratio in
                // createNewEntryRow; with none found, raw ratios are used.
                DynamicObject creditUseBill = CreditLimitServiceHelper.getCreditUseBill((Long)this.getModel().getValue("id"), entityName);
                // These contract bills take the credit-use record of the loan application whose
                // billno equals lenderapplyno; if that application is not found, the bill's own
                // record stays.
                if ("cfm_loancontract_bl_l".equals(entityName) || "cfm_loancontract_ic_l".equals(entityName) || "cfm_loancontractbill".equals(entityName) || "fl_leasecontractbill".equals(entityName)) {
                    QFilter qFilter = new QFilter("billno", "=", this.getModel().getValue("lenderapplyno"));
                    DynamicObject loanApplyDo = TmcDataServiceHelper.loadSingle("cfm_loan_apply", qFilter.toArray());
                    if (EmptyUtil.isNoEmpty(loanApplyDo)) {
                        creditUseBill = CreditLimitServiceHelper.getCreditUseBill(loanApplyDo.getLong("id"), "cfm_loan_apply");
                    }
                }

                DynamicObjectCollection guaranteeUseBills = GuaranteeUseHelper.getGuaconBills(((DynamicObject)newValue).getLong("id"), orgId);
                if (EmptyUtil.isNoEmpty(guaranteeUseBills)) {
                    this.createNewEntryRow(guaranteeUseBills, creditUseBill, bizAmountProp, bankSyncMap);
                }
            }

            // Re-applies the locks because rows were just deleted and recreated.
            this.setEnable();
        }
    }

    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        Map<String, Object> importData = e.getSourceData();
        String entityName = this.getModel().getDataEntityType().getName();
        // Only cdm_payablebill imports with source data are handled; every other bill type returns
        // at once.
        if (!"cdm_payablebill".equals(entityName) || !EmptyUtil.isNoEmpty(importData)) {
            return;
        }

        String creditLimitProp = GuaranteeUseHelper.getBizPropName(entityName, "head_creditlimit");
        DynamicObject creditLimit = this.getModel().getDataEntity().getDynamicObject(creditLimitProp);
        if (EmptyUtil.isNoEmpty(creditLimit) && importData.containsKey(creditLimitProp)) {
            // -1 is passed as row index because the head credit limit belongs to no entry row.
            Map<String, Object> bankSyncMap = GuaranteeUseHelper.getBankSyncMap(entityName, this.getModel(), -1);
            Long orgId = this.getOrgId(entityName);
            String bizAmountProp = GuaranteeUseHelper.getBizPropName(entityName, "bizamount");
            DynamicObject creditUseBill = CreditLimitServiceHelper.getCreditUseBill((Long)this.getModel().getValue("id"), entityName);
            DynamicObjectCollection guaranteeUseBills = GuaranteeUseHelper.getGuaconBills(creditLimit.getLong("id"), orgId);
            if (EmptyUtil.isNoEmpty(guaranteeUseBills)) {
                // Clears every guarantee row, not only those of an earlier limit, before
                // rebuilding from the imported limit; the flag lets beforeDeleteRow pass rows
                // marked gcreditguarantee.
                this.getView().getPageCache().put("isDeleteGuaranteeEntry", "yes");
                this.getModel().deleteEntryRows("entry_gcontract", IntStream.range(0, this.getModel().getEntryRowCount("entry_gcontract")).toArray());
                this.createNewEntryRow(guaranteeUseBills, creditUseBill, bizAmountProp, bankSyncMap);
            }

        }
    }

    /**
     * Returns 0 when the bill type has no debtor property; otherwise takes the id of a referenced
     * object or the raw Long value.
     */
    public Long getOrgId(String entityName) {
        String org = GuaranteeUseHelper.getBizPropName(entityName, "debtor");
        long orgId = 0L;
        DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
        if (properties != null && properties.containsKey(org)) {
            Object orgVal = this.getModel().getValue(org);
            if (orgVal instanceof DynamicObject) {
                orgId = ((DynamicObject)orgVal).getLong("id");
            } else {
                orgId = (Long)orgVal;
            }
        }

        return orgId;
    }

    /**
     * Only disables fields; rows without gcreditguarantee keep whatever state they have.
     */
    protected void setEnable() {
        for(int rowIndex = 0; rowIndex < this.getModel().getEntryRowCount("entry_gcontract"); ++rowIndex) {
            if ((Boolean)this.getModel().getValue("gcreditguarantee", rowIndex)) {
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"gcontract", "gexchrate", "gcomment"});
            }
        }

    }

    /**
     * Splits the amount over the guarantee-use records. If the scaled ratios sum to exactly 100,
     * the last row takes the remainder so rows add up to the whole. Example with 1000 at scale 2
     * and ratios 33.33, 33.33, 33.34: rows get 333.30, 333.30, then 1000 − 666.60 = 333.40.
     * Otherwise every row is rounded on its own and the rows need not sum to the amount.
     */
    protected void createNewEntryRow(DynamicObjectCollection guaranteeUseBills, DynamicObject creditUseBill, String bizAmountProp, Map<String, Object> bankSyncMap) {
        BigDecimal bizAmount = (BigDecimal)this.getModel().getValue(bizAmountProp);
        if (!bankSyncMap.isEmpty()) {
            bizAmount = (BigDecimal)bankSyncMap.get("gsrcbizamount");
        }

        DynamicObject bizCcy = (DynamicObject)this.getModel().getValue(GuaranteeUseHelper.getBizPropName(this.getModel().getDataEntityType().getName(), "bizcurrency"));
        // Amounts are rounded to the currency's amtprecision, or to 6 places when the bill has no
        // currency.
        int scale = EmptyUtil.isNoEmpty(bizCcy) ? bizCcy.getInt("amtprecision") : 6;
        BigDecimal sumRatio = guaranteeUseBills.stream().map(g -> g.getBigDecimal("gratio")).reduce(BigDecimal.ZERO, BigDecimal::add);
        if (EmptyUtil.isNoEmpty(creditUseBill)) {
            // The sum uses the same creditratio scaling as each row, so the 100 test matches the
            // row ratios; ratio 50 with creditratio 80 becomes 40.
            sumRatio = guaranteeUseBills.stream().map(g -> g.getBigDecimal("gratio").multiply(creditUseBill.getBigDecimal("creditratio")).divide(Constants.ONE_HUNDRED))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
        }

        BigDecimal sumAmount = BigDecimal.ZERO;

        for(int i = 0; i < guaranteeUseBills.size(); ++i) {
            DynamicObject guaranteeUseBill = guaranteeUseBills.get(i);
            int index = this.getModel().createNewEntryRow("entry_gcontract");
            this.getModel().setValue("gcontract", guaranteeUseBill.get("gcontract"), index);
            if (!bankSyncMap.isEmpty()) {
                this.getModel().setValue("gcreditortype", bankSyncMap.get("gcreditortype"), index);
                this.getModel().setValue("gcreditor", bankSyncMap.get("gcreditor"), index);
                this.getModel().setValue("gcreditortext", bankSyncMap.get("gcreditortext"), index);
            }

            BigDecimal gRatio = guaranteeUseBill.getBigDecimal("gratio");
            if (EmptyUtil.isNoEmpty(creditUseBill)) {
                gRatio = gRatio.multiply(creditUseBill.getBigDecimal("creditratio")).divide(Constants.ONE_HUNDRED);
            }

            this.getModel().setValue("gratio", gRatio, index);
            BigDecimal gAmount;
            // The last-row remainder applies only when the scaled ratios total exactly 100.
            if (Constants.ONE_HUNDRED.compareTo(sumRatio) == 0 && i == guaranteeUseBills.size() - 1) {
                gAmount = bizAmount.subtract(sumAmount);
            } else {
                gAmount = bizAmount.multiply(gRatio).divide(Constants.ONE_HUNDRED, scale, RoundingMode.HALF_UP);
                sumAmount = sumAmount.add(gAmount);
            }

            this.getModel().setValue("gamount", gAmount, index);
            this.getModel().setValue("gcomment", guaranteeUseBill.get("gcomment"), index);
            Long gCcyId = guaranteeUseBill.getLong("gcontract.currency");
            // A different currency is detected by comparing the contract's currency id with the
            // bill currency's key; with no bill currency the rate is 1.
            boolean diffCurrency = bizCcy != null && !gCcyId.equals(bizCcy.getPkValue());
            BigDecimal rate;
            if (diffCurrency) {
                // The debtor comes from the bill-specific debtor property, falling back to the raw
                // "debtor" value when that is empty.
                String gOrgPropName = GuaranteeUseHelper.getBizPropName(this.getModel().getDataEntityType().getName(), "debtor");
                DynamicObject company = (DynamicObject)this.getModel().getValue(gOrgPropName);
                Long debtorId;
                if (EmptyUtil.isNoEmpty(company)) {
                    debtorId = company.getLong("id");
                } else {
                    debtorId = (Long)this.getModel().getValue("debtor");
                }

                // Rate from the bill currency to the contract currency for the debtor at the
                // current date.
                rate = TmcBusinessBaseHelper.getExchangeRate(bizCcy.getLong("id"), gCcyId, debtorId, DateUtils.getCurrentDate());
            } else {
                rate = BigDecimal.ONE;
            }

            this.getModel().setValue("gexchrate", rate, index);
        }

    }

    /**
     * Blocks manual deletion of rows carried from a credit limit: the first such selected row
     * shows a tip and cancels the whole deletion. A "yes" flag lets one deletion through unchecked
     * and is reset to "no" here.
     */
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        if (!e.isCancel()) {
            if ("entry_gcontract".equals(e.getEntryProp().getName())) {
                if ("yes".equals(this.getView().getPageCache().get("isDeleteGuaranteeEntry"))) {
                    this.getView().getPageCache().put("isDeleteGuaranteeEntry", "no");
                } else {
                    int[] rowIndexes = e.getRowIndexs();
                    for(int i = 0; i < rowIndexes.length; ++i) {
                        int rowIndex = rowIndexes[i];
                        if ((Boolean)this.getModel().getValue("gcreditguarantee", rowIndex)) {
                            this.getView().showTipNotification(ResManager.loadKDString("授信携带过来的担保信息不可以删除。", "CreditLimitLinkGuaranteePlugin_0", "tmc-fbp-formplugin", new Object[0]));
                            e.setCancel(true);
                            return;
                        }
                    }

                }
            }
        }
    }
}
