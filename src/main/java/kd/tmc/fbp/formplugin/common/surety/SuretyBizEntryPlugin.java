/*
 * Links a business bill's "entry_surety" grid to surety bills (form "fbd_suretybill") so rows are
 * picked from existing bills rather than typed in. Picking a bill in a row copies that bill's
 * fields into the row, and the copied fields are then locked. Opening a stored bill rebuilds the
 * grid from the surety bills that reference it, and those refilled fields are also locked. The F7
 * and field-change hooks run in step, sharing the current row index and a page-cache flag. The
 * allowed row count comes from SuretyHelper, keyed by the entity name, and is enforced before add,
 * save and submit.
 */
package kd.tmc.fbp.formplugin.common.surety;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillSourceEnum;
import kd.tmc.fbp.common.enums.GuaranteeWayEnum;
import kd.tmc.fbp.common.enums.OppUnitTypeEnum;
import kd.tmc.fbp.common.helper.BillChangeHistoryHelper;
import kd.tmc.fbp.common.helper.GuaranteeEntryHelper;
import kd.tmc.fbp.common.helper.SuretyHelper;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Form plugin for any bill that has an "entry_surety" grid; branches on the entity name for the
 * credit-limit, letter-of-credit and payable-bill forms.
 */
public class SuretyBizEntryPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener, HyperLinkClickListener {

    private static final Log logger = LogFactory.getLog(SuretyBizEntryPlugin.class);
    /**
     * Fields loaded from each surety bill by loadSurety; the entry and entry_credit sub-fields are
     * what getSuretySource reads, so removing one of them there would leave it unloaded.
     */
    protected final String[] STPROPS = new String[]{"finorginfo", "currency", "amount", "surplusamount", "finorgother", "investorgtype", "settleaccount",
            "intdate", "term", "expiredate", "investvarieties", "entry.debtbillid", "entry.suretysource", "entry_credit.creditbillid", "entry_credit.creditsource"};

    @Override
    public void registerListener(EventObject e) {
        BasedataEdit account = getControl("suretyaccount");
        if (EmptyUtil.isNoEmpty(account)) {
            account.addBeforeF7SelectListener(this);
        }
        BasedataEdit suretyBill = getControl("suretybill");
        if (EmptyUtil.isNoEmpty(suretyBill)) {
            suretyBill.addBeforeF7SelectListener(this);
        }
        EntryGrid entry = getControl("entry_surety");
        if (entry != null) {
            entry.addHyperClickListener(this);
        }
        TextEdit finOrgOther = getControl("suretyfinorgother");
        if (finOrgOther != null) {
            finOrgOther.addClickListener(this);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey().toLowerCase();
        switch (key) {
            case "suretyfinorgother":
                dealFinOrgOther();
                break;
            default:
                break;
        }
    }

    /**
     * Clicking the free-text institution box opens the "suretyfinorg" F7 instead, unless the
     * current row's org type is OTHER, in which case the click does nothing more and the text box
     * is left as it is.
     */
    private void dealFinOrgOther() {
        int indexRow = this.getModel().getEntryCurrentRowIndex("entry_surety");
        DynamicObject rowInfo = this.getModel().getEntryRowEntity("entry_surety", indexRow);
        String investOrgType = rowInfo.getString("suretyinvestorgtype");
        if (OppUnitTypeEnum.OTHER.getValue().equals(investOrgType)) {
            return;
        }
        // 金融机构信息
        BasedataEdit control = getControl("suretyfinorg");
        control.click();
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        EntryProp entryProp = e.getEntryProp();
        String entryName = entryProp.getName();
        if ("entry_surety".equals(entryName)) {
            for (RowDataEntity row : e.getRowDataEntities()) {
                int index = row.getRowIndex();
                if (index >= 0) {
                    newSuretyEntry(index);
                }
            }
        } else if ("entryentity1".equals(entryName)) {
            // The localized label is loaded once and written into every added row.
            String notePool = ResManager.loadKDString("票据池", "SuretyBizEntryPlugin_4", "tmc-fbp-formplugin", new Object[0]);
            for (RowDataEntity row : e.getRowDataEntities()) {
                int index = row.getRowIndex();
                if (index >= 0) {
                    TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "guaranteetype1", notePool, index);
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 历史数据浏览处理
        boolean loadEntry = BillChangeHistoryHelper.loadEntrysInfo(this.getView());
        if (loadEntry) {
            return;
        }
        // 是存量单据
        Object pk = this.getModel().getDataEntity().getPkValue();
        if (EmptyUtil.isEmpty(pk)) {
            return;
        }
        // Only a bill that already exists in storage is refilled from surety bills; a key that is
        // not yet saved skips loading but still locks the fields.
        if (TmcDataServiceHelper.exists(pk, this.getModel().getDataEntityType().getName())) {
            this.loadSurety();
        }
        setEntryEnable();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String propName = event.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        if ("suretyaccount".equals(propName)) {
            int rowIndex = getModel().getEntryCurrentRowIndex("entry_surety");
            // Account filters apply only when the row's org type is FINORGINFO; for any other type
            // the account list opens unfiltered.
            if (!StringUtils.equals((String) getModel().getValue("suretyinvestorgtype", rowIndex),
                    OppUnitTypeEnum.FINORGINFO.getValue())) {
                return;
            }

            DynamicObject suretyFinOrg = (DynamicObject) getModel().getValue("suretyfinorg", rowIndex);
            if (EmptyUtil.isNoEmpty(suretyFinOrg)) {
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("bank", "=", suretyFinOrg.getPkValue()));
            }

            DynamicObject currency = (DynamicObject) getModel().getValue("suretycurrency", rowIndex);
            if (EmptyUtil.isNoEmpty(currency)) {
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("currency.fbasedataid.id", "=", currency.getPkValue()));
            }

            // When SuretyHelper gives no org property for this entity, the bank and currency
            // filters already added stay, and only the company filter is skipped.
            String orgProp = getBizPropName("org");
            if (EmptyUtil.isEmpty(orgProp)) {
                return;
            }
            DynamicObject org = (DynamicObject) getModel().getValue(orgProp);
            if (EmptyUtil.isNoEmpty(org)) {
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("company", "=", org.getPkValue()));
            }

        } else if ("suretybill".equals(propName)) {
            String orgProp = getBizPropName("org");
            if (EmptyUtil.isEmpty(orgProp)) {
                return;
            }
            DynamicObject org = (DynamicObject) getModel().getValue(orgProp);
            // Filters collected here are added to the list together at the end, so any early
            // return below leaves the list unfiltered.
            List<QFilter> filters = new ArrayList<QFilter>(10);
            if (EmptyUtil.isNoEmpty(org)) {
                filters.add(new QFilter("org", "=", org.getPkValue()));
            }

            // On letter-of-credit forms a surety may only be chosen when the guarantee codes
            // include ENSUAMT and promisrate is non-zero; otherwise the always-false "1!=1" filter
            // empties the list. For example, promisrate 0 shows no rows even when ENSUAMT is
            // present.
            if (Arrays.asList("lc_lettercredit", "lc_lettercredit_init").contains(getModel().getDataEntityType().getName())) {
                String guaWay = (String) getModel().getValue("guarantee");
                // The guarantee value is a comma-joined code list; blank pieces from leading,
                // trailing or doubled commas are dropped before the contains check.
                List<String> guaWayList = Arrays.stream(guaWay.split(",")).filter(r -> EmptyUtil.isNoEmpty(r)).collect(Collectors.toList());
                BigDecimal proMisRate = (BigDecimal) getModel().getValue("promisrate");
                if (!guaWayList.contains(GuaranteeWayEnum.ENSUAMT.getNumberValue())
                        || EmptyUtil.isEmpty(proMisRate)
                        || proMisRate.compareTo(Constants.ZERO) == 0) {
                    filters.add(QFilter.of("1!=1"));
                }
            }

            // Header currency and amount filters apply only to entities that define "suretycur" or
            // "suretymoney"; the amount filter keeps bills whose surplusamount is at least
            // suretymoney, so equal amounts pass.
            if (getModel().getDataEntity().containsProperty("suretycur") && EmptyUtil.isNoEmpty(getModel().getValue("suretycur"))) {
                filters.add(new QFilter("currency", "=", ((DynamicObject) getModel().getValue("suretycur")).getPkValue()));
            }
            if (getModel().getDataEntity().containsProperty("suretymoney") && EmptyUtil.isNoEmpty(getModel().getValue("suretymoney"))) {
                filters.add(new QFilter("surplusamount", ">=", getModel().getValue("suretymoney")));
            }
            QFilter suretyFilter = null;
            if (StringUtils.equals("cfm_creditlimit", getModel().getDataEntityType().getName())) {
                // Collects the ids of surety bills linked through entry_credit to at least one
                // credit bill that is not closed.
                DynamicObjectCollection notCloseSureties = QueryServiceHelper.query("fbd_suretybill", "id", new QFilter[]{
                        new QFilter(String.join(".", "entry_credit", "creditbillid", "isclose"), "=", false)});
                List<Long> notCloseIds = notCloseSureties.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
                DynamicObject suretyBill = (DynamicObject) getModel().getValue("suretybill", event.getRow());
                if (EmptyUtil.isNoEmpty(suretyBill)) {
                    // The bill already in this row is taken out of the blocked list so it stays
                    // selectable when the user reopens the same row's F7.
                    notCloseIds.remove(Long.valueOf(suretyBill.getLong("id")));
                }
                // On the credit-limit form, offers limit-type sureties with no credit link, or
                // whose linked credit bills are all closed. For example, bills A (no link), B
                // (linked to an open credit bill) and C (linked only to closed ones) give A and C,
                // plus B if it is this row's current bill.
                suretyFilter = new QFilter("investvarieties.islimitsurety", "=", true)
                        .and(new QFilter(String.join(".", "entry_credit", "creditbillid"), "is null", null)
                                .or(new QFilter(String.join(".", "entry_credit", "creditbillid"), "is not null", null)
                                        .and("id", "not in", notCloseIds)));
            } else {
                // Every other form is offered only non-limit sureties.
                suretyFilter = new QFilter("investvarieties.islimitsurety", "=", false);
            }
            // Null rows and rows without a chosen bill are skipped when collecting ids already
            // used in the grid.
            DynamicObjectCollection suretyEntrys = getModel().getEntryEntity("entry_surety");
            List<Long> yetExistSuretyIds = suretyEntrys.stream().filter(o -> null != o
                            && EmptyUtil.isNoEmpty(o.getDynamicObject("suretybill")))
                    .map(o -> o.getDynamicObject("suretybill").getLong("id")).collect(Collectors.toList());
            DynamicObject rowSuretyBill = (DynamicObject) getModel().getValue("suretybill", event.getRow());
            if (StringUtils.equals("cfm_creditlimit", getModel().getDataEntityType().getName()) && EmptyUtil.isNoEmpty(rowSuretyBill)) {
                // On the credit-limit form the row's own bill stays selectable here too.
                yetExistSuretyIds.remove(Long.valueOf(rowSuretyBill.getLong("id")));
            }
            if (EmptyUtil.isNoEmpty(yetExistSuretyIds)) {
                // 只能选不在表体中的单据
                suretyFilter.and("id", "not in", yetExistSuretyIds);
            }
            logger.info("suretyBill suretyFilter:" + suretyFilter);
            // The surety filter is resolved to concrete ids here so it can be joined to the org,
            // currency and amount filters as one "id in" condition.
            DynamicObjectCollection suretyBills = QueryServiceHelper.query("fbd_suretybill", "id", new QFilter[]{suretyFilter});
            List<Long> suretyIds = suretyBills.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
            filters.add(new QFilter("id", "in", suretyIds));
            logger.info("suretyBill idfilters:" + filters);
            // Single selection, since each row holds one surety bill.
            showParameter.setMultiSelect(false);
            showParameter.getListFilterParameter().getQFilters().addAll(filters);
        }
    }

    /**
     * An empty posted value is let through unchecked; a term in the wrong format makes the field
     * redraw from the model value.
     */
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        Control source = (Control) e.getSource();
        String fieldName = source.getKey();
        int rowIndex = e.getRowIndex();
        Object value = e.getValue();
        if (EmptyUtil.isEmpty(value)) {
            return;
        }
        if ("suretyterm".equals(fieldName)) {
            boolean rightFormat = TermHelper.isRightFormat(getModel(), this.getView(), value.toString());
            if (!rightFormat) {
                this.getView().updateView(fieldName, rowIndex);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (propertyName) {
            case "suretybill": {
                this.suretyBillChgEvt(rowIndex, newValue);
                break;
            }
            case "suretyintdate": {
                this.intDateChgEvt(rowIndex);
                break;
            }
            case "suretyterm": {
                this.calExpireDate(rowIndex);
                break;
            }
            case "suretyexpiredate": {
                this.calTermOrIntDate(rowIndex);
                break;
            }
            case "suretyfinorg": {
                // A new institution invalidates the chosen account, and the institution's name is
                // copied into the free-text field.
                this.clearPropsValue(rowIndex, "suretyaccount");
                fillSuretyFinOrgOther(rowIndex, (DynamicObject) newValue);
                break;
            }
            case "suretyinvestorgtype": {
                // Changing the org type clears both the institution and its free-text name, which
                // in turn runs the "suretyfinorg" branch and clears the account.
                this.clearPropsValue(rowIndex, "suretyfinorg", "suretyfinorgother");
                break;
            }
			case "suretycurrency": {
				// suretyBillChgEvt sets this cache key while it writes the currency, so the
				// account it has just copied is not wiped; a currency changed by the user does
				// clear the account.
				if (!this.getPageCache().getAll().containsKey("suretycurrency")) {
					this.clearPropsValue(rowIndex, "suretyaccount");
				}
				break;
			}
            default: {
                break;
            }
        }
    }

    /**
     * A null institution, for instance after a clear, leaves the free-text name untouched.
     */
    private void fillSuretyFinOrgOther(int rowIndex, DynamicObject finOrgInfo) {
        if (EmptyUtil.isNoEmpty(finOrgInfo)) {
            this.getModel().setValue("suretyfinorgother", finOrgInfo.get("name"), rowIndex);
        }
    }


    /**
     * Uses plain setValue, so each cleared field fires its own propertyChanged and can cascade
     * into further clears.
     */
    private void clearPropsValue(int row, String... fields) {
        for (String field : fields) {
            this.getModel().setValue(field, null, row);
        }
    }

    /**
     * Recomputes the term from the value and expiry dates when both are set; it is written without
     * change events so the term-to-expiry recalculation in calExpireDate does not fire back and
     * loop.
     */
    private void calTermOrIntDate(int rowIndex) {
        Date expireDate = (Date) this.getModel().getValue("suretyexpiredate", rowIndex);
        Date intDate = (Date) this.getModel().getValue("suretyintdate", rowIndex);
        if (EmptyUtil.isAnyoneEmpty(intDate, expireDate)) {
            return;
        }
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "suretyterm",
                TermHelper.callTermLargeEqualZore(intDate, expireDate), rowIndex);
    }


    /**
     * The expiry date is recalculated first, then the expiry picker's minimum is set from the
     * value date through DateUtils.getNextDay with offset 1.
     */
    private void intDateChgEvt(int rowIndex) {
        calExpireDate(rowIndex);
        Date intDate = (Date) this.getModel().getValue("suretyintdate", rowIndex);
        if (EmptyUtil.isNoEmpty(intDate)) {
            DateEdit expireDateEdit = this.getView().getFlexControl("suretyexpiredate", rowIndex);
            expireDateEdit.setMinDate(DateUtils.getNextDay(intDate, 1));
        }
    }

    /**
     * Derives the expiry date from value date plus term when both are present, again without
     * change events so calTermOrIntDate is not triggered in return.
     */
    private void calExpireDate(int rowIndex) {
        Date intDate = (Date) this.getModel().getValue("suretyintdate", rowIndex);
        String term = (String) this.getModel().getValue("suretyterm", rowIndex);
        if (EmptyUtil.isAnyoneEmpty(intDate, term)) {
            return;
        }
        Date expireDate = TermHelper.getDateByBaseDate4ymd(term, intDate);
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "suretyexpiredate", expireDate, rowIndex);
    }

    /**
     * Copies the chosen surety bill into the row, or clears the row when the bill is removed.
     */
    private void suretyBillChgEvt(int rowIndex, Object newValue) {
        if (EmptyUtil.isNoEmpty(newValue)) {
            DynamicObject suretyBill = (DynamicObject) this.getModel().getValue("suretybill", rowIndex);
            if (EmptyUtil.isNoEmpty(newValue)) {
                setOrgTypeComboItem();
            } else {
                setOrgTypeComboItemWithOutOther();
            }
            // Another row already holding the same bill makes this one reset to null; that reset
            // re-enters this method with a null value and clears the row through the else branch.
            if (haveSelect(suretyBill, rowIndex)) {
                this.getModel().setValue("suretybill", null, rowIndex);
                this.getView().showTipNotification(ResManager.loadKDString("已选择过该保证金，请重新选择。", "SuretyBizEntryPlugin_1", "tmc-fbp-formplugin", new Object[0]));
                return;
            }
            // Write order matters because each setValue fires propertyChanged. The org type clears
            // institution and name, the institution clears the account and sets the name from the
            // institution, and only then are the bill's own name and account written.
            this.getModel().setValue("suretyinvestorgtype", suretyBill.getString("investorgtype"), rowIndex);
            this.getModel().setValue("suretyfinorg", suretyBill.getDynamicObject("finorginfo"), rowIndex);
            this.getModel().setValue("suretyfinorgother", suretyBill.getString("finorgother"), rowIndex);
            this.getModel().setValue("suretyaccount", suretyBill.getDynamicObject("settleaccount"), rowIndex);
            // The cache flag brackets only the currency write, so the account set just above
            // survives the "suretycurrency" branch of propertyChanged.
            this.getPageCache().put("suretycurrency", "suretycurrency");
            this.getModel().setValue("suretycurrency", suretyBill.getDynamicObject("currency"), rowIndex);
            this.getPageCache().remove("suretycurrency");
            this.getModel().setValue("suretyamount", suretyBill.getBigDecimal("amount"), rowIndex);
            this.getModel().setValue("suretysurplusamount", suretyBill.getBigDecimal("surplusamount"), rowIndex);
            // The value date and term fire date recalculations; expiry is written last so the
            // bill's own expiry date stands, and its change event then recomputes the term from
            // it.
            this.getModel().setValue("suretyintdate", suretyBill.getDate("intdate"), rowIndex);
            this.getModel().setValue("suretyterm", suretyBill.getString("term"), rowIndex);
            this.getModel().setValue("suretyexpiredate", suretyBill.getDate("expiredate"), rowIndex);
            this.getModel().setValue("suretysource", BillSourceEnum.HAND.getValue(), rowIndex);
            // The header currency is set only on entities that define "suretycur".
            if (this.getModel().getDataEntity().containsProperty("suretycur")) {
                this.getModel().setValue("suretycur", suretyBill.get("currency"));
            }
            // Fields copied from the bill are locked for this row so they can only change by
            // choosing another bill.
            this.getView().setEnable(false, rowIndex, "suretyfinorg", "suretyinvestorgtype",
                    "suretyfinorgother", "suretyaccount", "suretycurrency", "suretyamount",
                    "suretysurplusamount", "suretyintdate", "suretyterm", "suretyexpiredate", "suretysource");
        } else {
            // Clearing without change events prevents each cleared field from cascading further
            // clears through propertyChanged.
            TmcViewInputHelper.clearValWithoutPropChgEvt(this.getView(), this.getModel(), rowIndex,
                    "suretyinvestorgtype", "suretyfinorg", "suretyfinorgother",
                    "suretyaccount", "suretycurrency", "suretyamount", "suretysurplusamount",
                    "suretyintdate", "suretyterm", "suretyexpiredate", "suretysource");
        }
    }

    /**
     * Returns true when any row other than rowIndex holds a bill with the same primary key; the
     * caller's own row is skipped so re-selecting the same bill in place is allowed.
     */
    private boolean haveSelect(DynamicObject suretyBill, int rowIndex) {
        Long id = (Long) suretyBill.getPkValue();
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entry_surety");
        for (int i = 0; i < entrys.size(); i++) {
            if (i != rowIndex) {
                DynamicObject entry = entrys.get(i);
                DynamicObject existSuretyBill = entry.getDynamicObject("suretybill");
                if (EmptyUtil.isNoEmpty(existSuretyBill)) {
                    Long existId = (Long) existSuretyBill.getPkValue();
                    if (id.equals(existId)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Rebuilds the whole grid from the surety bills that point back at this bill:
     * entry_credit.creditbillid for the credit-limit form, entry.debtbillid otherwise.
     */
    private void loadSurety() {
        Long id = this.getSuretySrcbillid();
        logger.info("loadSurety is srat:" + id);
        if (EmptyUtil.isEmpty(id)) {
            return;
        }
        QFilter idFilter;
        if (StringUtils.equals("cfm_creditlimit", getModel().getDataEntityType().getName())) {
            idFilter = new QFilter("entry_credit.creditbillid", "=", id);
        } else {
            idFilter = new QFilter("entry.debtbillid", "=", id);
        }

        DynamicObject[] suretyBills = TmcDataServiceHelper.load("fbd_suretybill", String.join(",", STPROPS), new QFilter[]{idFilter});
        // Only the payable bill gets a second lookup, keyed by its source payable apply bill;
        // every other form with no matches stops at the next empty check.
        if (EmptyUtil.isEmpty(suretyBills)) {
            String name = getModel().getDataEntityType().getName();
            logger.info("start to check:" + name);
            // Here id is replaced by the apply bill's id, so getSuretySource below matches the
            // surety entries against that id too.
            if ("cdm_payablebill".equals(name)) {
                // 应付单再按来源应付申请单查询一次
                id = getSourcebillid();
                if (EmptyUtil.isEmpty(id)) {
                    logger.info("getSourcebillid id is null:");
                    return;
                }
                logger.info("start to check by sourceid" + id);
                idFilter = new QFilter("entry.debtbillid", "=", id);
                suretyBills = TmcDataServiceHelper.load("fbd_suretybill", String.join(",", STPROPS), new QFilter[]{idFilter});
            }

        } else {
            logger.info("fisrt suretyBills is null");
        }

        if (EmptyUtil.isEmpty(suretyBills)) {
            logger.info("second suretyBills is null");
            return;
        }
        logger.info(" suretyBills is not null");
        // One map per surety bill, keyed by row field names, for batchFillEntity to turn into
        // rows.
        List<Map<String, Object>> suretyEntryList = new ArrayList<Map<String, Object>>(suretyBills.length);
        for (DynamicObject suretyBill : suretyBills) {
            Map<String, Object> suretyEntry = new HashMap<String, Object>(16);
            suretyEntry.put("suretybill", suretyBill.getPkValue());
            suretyEntry.put("suretyfinorg", suretyBill.getDynamicObject("finorginfo"));
            suretyEntry.put("suretyfinorgother", suretyBill.getString("finorgother"));
            suretyEntry.put("suretyinvestorgtype", suretyBill.getString("investorgtype"));
            suretyEntry.put("suretycurrency", suretyBill.getDynamicObject("currency"));
            suretyEntry.put("suretyamount", suretyBill.getBigDecimal("amount"));
            suretyEntry.put("suretysurplusamount", suretyBill.getBigDecimal("surplusamount"));
            suretyEntry.put("suretyaccount", suretyBill.getDynamicObject("settleaccount"));
            suretyEntry.put("suretyintdate", suretyBill.getDate("intdate"));
            suretyEntry.put("suretyterm", suretyBill.getString("term"));
            suretyEntry.put("suretyexpiredate", suretyBill.getDate("expiredate"));
            // The source is read from the surety bill's own link entry back to this bill, not
            // taken from the bill header.
            suretyEntry.put("suretysource", getSuretySource(id, suretyBill));
            suretyEntryList.add(suretyEntry);
        }
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        // The dirty flag is saved before filling and restored afterwards, so loading rows on open
        // does not mark the bill as changed.
        boolean dataChanged = getModel().getDataChanged();
        // Between beginInit and endInit, values set on the model do not run the propertyChanged
        // cascades above.
        model.beginInit();
        TmcViewInputHelper.batchFillEntity("entry_surety", model, suretyEntryList);
        GuaranteeEntryHelper.setCreditGuarantee(getModel());
        model.endInit();
        // The grid is redrawn explicitly because the values were written while in init mode.
        this.getView().updateView("entry_surety");
        this.getModel().setDataChanged(dataChanged);
        logger.info("loadSurety end");
    }

    /**
     * For limit-type sureties it scans entry_credit for the row whose creditbillid matches id and
     * returns its creditsource; other sureties scan entry by debtbillid. For example, id 5 with
     * entry rows (3, X) and (5, Y) gives Y.
     */
    private String getSuretySource(Long id, DynamicObject suretyBill) {
        DynamicObject investVarieties = suretyBill.getDynamicObject("investvarieties");
        if (EmptyUtil.isNoEmpty(investVarieties) && investVarieties.getBoolean("islimitsurety")) {
            for (DynamicObject entry : suretyBill.getDynamicObjectCollection("entry_credit")) {
                DynamicObject creditBill = entry.getDynamicObject("creditbillid");
                if (EmptyUtil.isEmpty(creditBill) || !id.equals(creditBill.getLong("id"))) {
                    continue;
                }
                return entry.getString("creditsource");
            }
        } else {
            for (DynamicObject entry : suretyBill.getDynamicObjectCollection("entry")) {
                Long debtBillId = entry.getLong("debtbillid");
                if (id.equals(debtBillId)) {
                    return entry.getString("suretysource");
                }
            }
        }
        // No matching link row, or a limit-type row with an empty credit bill, falls back to HAND.
        return BillSourceEnum.HAND.getValue();
    }

    /**
     * New rows offer only the three org types without OTHER.
     */
    private void newSuretyEntry(int index) {
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "suretysource", BillSourceEnum.HAND.getValue(), index);
        setOrgTypeComboItemWithOutOther();
    }

    /**
     * Returns quietly on forms without the combo; the item list replaces any existing items.
     */
    private void setOrgTypeComboItemWithOutOther() {
        ComboEdit investOrgTypeCombo = this.getControl("suretyinvestorgtype");
        if (EmptyUtil.isEmpty(investOrgTypeCombo)) {
            return;
        }
        List<ComboItem> comboItems = new ArrayList<ComboItem>(3);
        // 金融机构
        comboItems.add(new ComboItem(new LocaleString(OppUnitTypeEnum.FINORGINFO.getName()), OppUnitTypeEnum.FINORGINFO.getValue()));
        // 客户
        comboItems.add(new ComboItem(new LocaleString(OppUnitTypeEnum.CUSTOMER.getName()), OppUnitTypeEnum.CUSTOMER.getValue()));
        // 供应商
        comboItems.add(new ComboItem(new LocaleString(OppUnitTypeEnum.SUPPLIER.getName()), OppUnitTypeEnum.SUPPLIER.getValue()));
        investOrgTypeCombo.setComboItems(comboItems);
    }

    /**
     * Same list plus OTHER; unlike the three-item version there is no null check on the combo.
     */
    private void setOrgTypeComboItem() {
        ComboEdit investOrgTypeCombo = this.getControl("suretyinvestorgtype");
        List<ComboItem> comboItems = new ArrayList<ComboItem>(3);
        // 金融机构
        comboItems.add(new ComboItem(new LocaleString(OppUnitTypeEnum.FINORGINFO.getName()), OppUnitTypeEnum.FINORGINFO.getValue()));
        // 客户
        comboItems.add(new ComboItem(new LocaleString(OppUnitTypeEnum.CUSTOMER.getName()), OppUnitTypeEnum.CUSTOMER.getValue()));
        // 供应商
        comboItems.add(new ComboItem(new LocaleString(OppUnitTypeEnum.SUPPLIER.getName()), OppUnitTypeEnum.SUPPLIER.getValue()));
        // 其他
        comboItems.add(new ComboItem(new LocaleString(OppUnitTypeEnum.OTHER.getName()), OppUnitTypeEnum.OTHER.getValue()));
        investOrgTypeCombo.setComboItems(comboItems);
    }

    /**
     * Resolves a form-specific header property name, such as the org field, through SuretyHelper
     * by entity name; an empty result makes beforeF7Select skip the org filter.
     */
    protected String getBizPropName(String prop) {
        String entityName = this.getModel().getDataEntityType().getName();
        return SuretyHelper.getBizPropName(entityName, prop);
    }

    /**
     * The bill's own id, matched against the surety back-links; protected so a subclass can return
     * another id.
     */
    protected Long getSuretySrcbillid() {
        return (Long) this.getModel().getValue("id");
    }

    /**
     * Looks up the apply bill whose entry id equals "sourcebillid". If none is found, the same
     * number is tried as the header id of the older apply form. Returns the head id, or null when
     * "sourcebillid" is empty or 0 or neither lookup finds anything.
     */
    protected Long getSourcebillid() {
        Long entryId = (Long) this.getModel().getValue("sourcebillid");
        logger.info("sourcebillid is:" + entryId);
        if (EmptyUtil.isEmpty(entryId) || entryId == 0) {
            return null;
        }
        // The manual apply form is matched on its entry row id.
        QFilter idFilter = new QFilter("entryentity.id", "=", entryId);
        DynamicObject payableBillApply = QueryServiceHelper.queryOne("cdm_payablebill_ap_manual", "id", new QFilter[]{idFilter});
        if (EmptyUtil.isEmpty(payableBillApply)) {
            logger.info("start to check cdm_payablebill_apply");
            // 老的应付申请单按单据id查询
            QFilter oldIdFilter = new QFilter("id", "=", entryId);
            // The older apply form is matched on its bill id instead.
            payableBillApply = QueryServiceHelper.queryOne("cdm_payablebill_apply", "id", new QFilter[]{oldIdFilter});
            if (EmptyUtil.isEmpty(payableBillApply)) {
                logger.info("check cdm_payablebill_apply is null");
                return null;
            }
        } else {
            logger.info("check cdm_payablebill_ap_manual has result");
        }
        return payableBillApply.getLong("id");
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        switch (fieldName) {
            // 保证金信息
            case "suretybill": {
                int rowIndex = evt.getRowIndex();
                if (rowIndex > -1) {
                    DynamicObject entry = this.getModel().getEntryRowEntity("entry_surety", rowIndex);
                    DynamicObject suretyBill = entry.getDynamicObject("suretybill");
                    if (EmptyUtil.isNoEmpty(suretyBill)) {
                        BillShowParameter parameter = new BillShowParameter();
                        parameter.setFormId("fbd_suretybill");
                        parameter.setPkId(suretyBill.getLong("id"));
                        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        parameter.setStatus(OperationStatus.VIEW);
                        this.getView().showForm(parameter);
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("您所查询的数据不存在，请检查后再进行操作。", "SuretyBizEntryPlugin_2", "tmc-fbp-formplugin", new Object[0]));
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        String entityName = getModel().getDataEntityType().getName();
        boolean isAllowMultipleSurety = SuretyHelper.isAllowMultipleSurety(entityName);
        switch (operateKey) {
            case "addsuretyentry": {
                if (!isAllowMultipleSurety && EmptyUtil.isNoEmpty(getModel().getEntryEntity("entry_surety"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("只能添加一条保证金记录。", "SuretyBizEntryPlugin_3", "tmc-fbp-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                break;
            }
            case "save":
            case "submit":
                if (!isAllowMultipleSurety && getModel().getEntryRowCount("entry_surety") > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("只能添加一条保证金记录。", "SuretyBizEntryPlugin_3", "tmc-fbp-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                // The form id is passed to the operation as variable "formId" on every save or
                // submit, including one just cancelled above.
                formOperate.getOption().setVariableValue("formId", ((BillView) getView()).getFormId());
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "addsuretyentry":
                addSuretyEvent();
                break;
            default:
                break;
        }
    }

    private void addSuretyEvent() {
        setEntryEnable();
    }

    /**
     * Locks the bill-derived fields on every row so they change only through "suretybill"; the
     * suretybill column itself stays editable. It runs after binding and after each add.
     */
    private void setEntryEnable() {
        int entryRowCount = getModel().getEntryRowCount("entry_surety");
        for (int i = 0; i < entryRowCount; i++) {
            this.getView().setEnable(false, i, "suretyfinorg",
                    "suretyfinorgother", "suretyinvestorgtype", "suretycurrency",
                    "suretyamount", "suretyinvestorgtype", "suretysurplusamount",
                    "suretyaccount", "suretyintdate", "suretyterm", "suretyexpiredate",
                    "suretysource");
        }
    }
}
