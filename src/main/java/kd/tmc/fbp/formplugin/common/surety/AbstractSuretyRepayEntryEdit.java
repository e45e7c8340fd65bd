/*
 * Manages the surety deposit deduction section of a debt bill form, where the debt bill and the
 * name of its currency field come from a subclass. On bind, it loads the surety bills linked to
 * the debt bill into entry_surety and locks their copied columns. It shows the issuretyrepay
 * switch only when such bills exist. Turning the switch on checks that every audited surety bill
 * shares the debt bill's currency, refills the rows and shows the advconap_surety panel. Turning
 * it off hides the panel and clears the rows, and clicking a surety bill number opens that bill
 * read-only.
 */
package kd.tmc.fbp.formplugin.common.surety;

import java.math.BigDecimal;
import java.util.ArrayList;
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.SuretyHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 分录编辑界面支持的保证金抵扣
 */
public abstract class AbstractSuretyRepayEntryEdit extends AbstractBasePlugIn implements HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {
        // 页面关联监听到分录事件
        EntryGrid entry = this.getControl("entry_surety");
        // The null check keeps a form without an entry_surety grid from failing when listeners are
        // registered.
        if (entry != null) {
            entry.addHyperClickListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Surety rows are rebuilt on every bind: amounts already held in entry_surety are kept by
        // fillEntryData, while all other columns are refreshed from the surety bills.
        this.initSuretyInfo();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the issuretyrepay switch is handled; any other property change falls through to the
        // default case and does nothing.
        switch (name) {
            case "issuretyrepay":
                isSuretyRepayEvt();
                break;
            default:
                break;
        }
    }

    /**
     * Reads the switch's new value from the data entity. When the check fails, it returns early.
     * On a currency mismatch the check has already reset the flag; when no surety bill is found,
     * nothing on the form changes.
     */
    private void isSuretyRepayEvt() {
        // 是否保证金抵扣
        if (this.getModel().getDataEntity().getBoolean("issuretyrepay")) {
            // 有保证金再允许由保证金抵扣
            if (!this.checkSuretyRepay()) {
                return;
            }
            // 有保证金加载保证金分录由用户输入保证金抵扣金额
            this.setSuretyInfo();
            // 控制分录保证金必填
            this.setMustInputSuretyAmt();
            // 显示保证金分录
            this.getView().setVisible(true, "advconap_surety");

        } else {
            // 隐藏保证金分录
            this.getView().setVisible(false, "advconap_surety");
            // The required mark on suretyrepayamt is dropped before the rows are deleted, so an
            // empty, hidden grid keeps no rule set earlier by setMustInputSuretyAmt.
            TmcViewInputHelper.registerMustInput(this.getView(), false, "suretyrepayamt");
            // 删除保证金分录数据
            this.getModel().deleteEntryData("entry_surety");
        }
    }

    /**
     * 初始化控制保证金抵扣金额是否必录
     */
    void setMustInputSuretyAmt() {
        DynamicObjectCollection existSuretyEntries = this.getModel().getEntryEntity("entry_surety");
        // The required mark is set only when there is exactly one row. With zero or several rows
        // nothing is registered or removed here, so a mark from an earlier call stays.
        if (existSuretyEntries.size() == 1) {
            // 分录只有一条数据的时候，抵扣金额必填
            TmcViewInputHelper.registerMustInput(this.getView(), true, "suretyrepayamt");
        }
    }

    /**
     * 保证金抵扣校验
     * 校验保证金和债务单据币种一致可抵扣，不一致清空状态
     */
    protected boolean checkSuretyRepay() {

        // getDebitCurrencyId returns 0 when the debt bill or its currency value is missing.
        long debitCurrencyId = this.getDebitCurrencyId();
        DynamicObjectCollection suretys = loadSuretys();
        // With no audited surety bill or no debit currency, deduction is refused without a message
        // and without touching issuretyrepay.
        if (EmptyUtil.isEmpty(suretys) || EmptyUtil.isEmpty(debitCurrencyId)) {
            return false;
        }
        // Every surety bill must match. For example, with debit currency 1 and surety currencies 1
        // and 2, the second bill resets the flag, shows the error and ends the loop.
        for (DynamicObject surety: suretys) {
            long suretyCurrencyId = surety.getLong("currency");
            if (debitCurrencyId != suretyCurrencyId) {
                this.getModel().setValue("issuretyrepay", false);
                this.getView().showErrorNotification(
                        ResManager.loadKDString(
                                "债务单据币种与保证金币种不一致，不能进行抵扣。",
                                "AbstractSuretyRepayEntryEdit_0", "tmc-fbp-formplugin"));
                return false;
            }
        }
        return true;
    }

    protected DynamicObjectCollection loadSuretys() {
        // Needs getDebitBill to return a bill. It matches audited surety bills having an entry row
        // whose debtbillid is the debt bill's id, and fetches only the currency column, so the
        // rows suit currency checks only.
        QFilter qFilter = new QFilter("entry.debtbillid", "=", getDebitBill().getLong("id"));
        qFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        return QueryServiceHelper.query("fbd_suretybill", "currency", new QFilter[]{qFilter});
    }

    protected DynamicObject loadSurety() {
        DynamicObjectCollection results = this.loadSuretys();
        // Returns the first row of the query, or null when nothing matches.
        return EmptyUtil.isNoEmpty(results) ? results.get(0) : null;
    }

    /**
     * 获取单据币种
     */
    protected long getDebitCurrencyId() {
        DynamicObject debitBill = this.getDebitBill();
        // The currency property name comes from the subclass; 0 is returned when the bill or its
        // currency value is empty.
        if (EmptyUtil.isNoEmpty(debitBill) && EmptyUtil.isNoEmpty(debitBill.getDynamicObject(getDebitCurrencyProp()))) {
            return debitBill.getDynamicObject(getDebitCurrencyProp()).getLong("id");
        }
        return 0;
    }

    protected abstract String getDebitCurrencyProp();

    /**
     * 初始化保证金信息
     */
    protected void initSuretyInfo() {
        this.setSuretyInfo();
        // 控制保证金分录的显示隐藏
        this.setSuretyEntryVisible();
        // Clearing the changed flag means loading surety rows while the form opens is not treated
        // as a user edit.
        this.getModel().setDataChanged(false);
    }

    /**
     * 设置保证金信息
     */
    protected void setSuretyInfo() {
        // 没有保证金时清空原来的保证金分录信息
        DynamicObject[] suretyBills = this.getSuretyBill();
        // With no linked surety bill the switch is hidden, forced off and the rows deleted, so no
        // stale deduction stays on the form.
        if (null == suretyBills || suretyBills.length == 0) {
            this.getView().setVisible(false, "issuretyrepay");
            this.getModel().setValue("issuretyrepay", false);
            this.getModel().deleteEntryData("entry_surety");
            return;
        }
        // 有保证金，填充保证金分录数据
        fillEntryData(suretyBills);
        // 锁定保证金单据分录,不能手工录入
        this.setEntryFiledEnable();
        // 显示是否由保证金抵扣
        this.getView().setVisible(true, "issuretyrepay");
    }

    /**
     * Applies the saved switch state on bind: it shows the panel and reapplies the single-row
     * required rule when on, and hides the panel otherwise. Unlike the off branch of
     * isSuretyRepayEvt, it leaves the rows in place.
     */
    protected void setSuretyEntryVisible() {
        // 是否保证金抵扣
        if (this.getModel().getDataEntity().getBoolean("issuretyrepay")) {
            // 显示保证金分录
            this.getView().setVisible(true,  "advconap_surety");
            // 控制保证金抵扣金额必填
            this.setMustInputSuretyAmt();
        } else {
            // 隐藏保证金分录
            this.getView().setVisible(false,  "advconap_surety");
        }
    }

    /**
     * 获取债务关联的保证金账单
     */
    private DynamicObject[] getSuretyBill() {
        DynamicObject debtBill = this.getDebitBill();
        if (EmptyUtil.isEmpty(debtBill)) {
            return null;
        }
        // Bills are loaded by SuretyHelper from the debt bill id; an empty debt bill yields null,
        // which setSuretyInfo handles like an empty array.
        return SuretyHelper.loadSuretyBillsByDebit(debtBill.getLong("id"));
    }

    /**
     * 获取债务单据
     */
    protected abstract DynamicObject getDebitBill();

    /**
     * 填充保证金分录数据
     * @param suretyBills 保证金账单
     */
    private void fillEntryData(DynamicObject[] suretyBills) {
        // Existing amounts win over the surplus. If rows already hold bill 101 with 500 and the
        // loaded bills are 101 (surplus 800) and 102 (surplus 300), the new rows get 500 and 300.
        // Rows without a suretybill are skipped, and two existing rows with the same bill id make
        // Collectors.toMap throw IllegalStateException.
        List<Map<String, Object>> suretyEntryList = new ArrayList<>(suretyBills.length);
        // 抵扣金额取保证金分录原来的金额，没有值则抵扣剩余金额
        DynamicObjectCollection existSuretyEntries = this.getModel().getEntryEntity("entry_surety");
        // entry_surety_suretybill_id -> suretyrepayamt
        Map<Long, BigDecimal> suretyIdAmountMap = existSuretyEntries.stream()
                .filter(o -> null != o && EmptyUtil.isNoEmpty(o.getDynamicObject("suretybill")))
                .collect(Collectors.toMap(o->o.getDynamicObject("suretybill").getLong("id"), o-> o.getBigDecimal("suretyrepayamt")));
        setSuretyEntry(suretyBills, suretyEntryList, suretyIdAmountMap);
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // The rows are filled between beginInit and endInit on the concrete model class, and
        // updateView then pushes the new rows to the grid.
        model.beginInit();
        TmcViewInputHelper.batchFillEntity("entry_surety", model, suretyEntryList);
        model.endInit();
        this.getView().updateView("entry_surety");
    }

    /**
     * Builds one field map per surety bill in array order, copying the display fields from the
     * bill. suretyrepayamt falls back to surplusamount when the map is empty, has no entry for the
     * bill, or holds null for it.
     */
    private static void setSuretyEntry(DynamicObject[] suretyBills, List<Map<String, Object>> suretyEntryList, Map<Long, BigDecimal> suretyIdAmountMap) {
        for (DynamicObject suretyBill : suretyBills) {
            Map<String, Object> suretyEntry = new HashMap<>(16);
            if (EmptyUtil.isNoEmpty(suretyIdAmountMap) && suretyIdAmountMap.get(suretyBill.getLong("id")) != null) {
                suretyEntry.put("suretyrepayamt", suretyIdAmountMap.get(suretyBill.getLong("id")));
            } else {
                suretyEntry.put("suretyrepayamt", suretyBill.getBigDecimal("surplusamount")); // 剩余金额
            }
            suretyEntry.put("suretybill", suretyBill); // 保证金账单编号
            suretyEntry.put("suretyinvestorgtype", suretyBill.getString("investorgtype")); // 保证金机构类型
            suretyEntry.put("suretyfinorg", suretyBill.get("finorginfo")); // 保证金金融机构
            suretyEntry.put("suretyfinorgother", suretyBill.getString("finorgother")); // 保证金其他金融机构
            suretyEntry.put("suretyaccount", suretyBill.get("settleaccount")); // 保证金账户
            suretyEntry.put("suretycurrency", suretyBill.get("currency")); // 保证金币种
            suretyEntry.put("suretyamount", suretyBill.getBigDecimal("amount")); // 保证金金额
            suretyEntry.put("suretysurplusamount", suretyBill.getBigDecimal("surplusamount")); //保证金剩余金额
            suretyEntry.put("suretyintdate", suretyBill.getDate("intdate")); // 保证金起息日
            suretyEntry.put("suretyterm", suretyBill.getString("term")); // 保证金期限
            suretyEntry.put("suretyexpiredate", suretyBill.getDate("expiredate")); // 保证金到期日
            suretyEntryList.add(suretyEntry);
        }
    }

    /**
     * 锁定保证金分录字段，不能编辑
     */
    private void setEntryFiledEnable() {
        // Locks the copied columns of every row but leaves suretyrepayamt editable, as that is the
        // only value the user enters.
        int rowCount = this.getModel().getEntryRowCount("entry_surety");
        for (int i = 0; i < rowCount; ++i) {
            this.getView().setEnable(false, i, new String[]{"suretybill", "suretyinvestorgtype",
                    "suretyfinorg", "suretyfinorgother", "suretyaccount", "suretycurrency",
                    "suretyamount", "suretysurplusamount", "suretyintdate", "suretyterm", "suretyexpiredate"});
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();

        switch (fieldName) {
            case "suretybill": // 保证金分录保证金账单编号
                int rowIndex = evt.getRowIndex();
                // A row index of -1 means no row was hit, and the click is ignored.
                if (rowIndex > -1) {
                    DynamicObject entry = this.getModel().getEntryRowEntity("entry_surety", rowIndex);
                    DynamicObject suretyBill = entry.getDynamicObject("suretybill");
                    // Opens the linked surety bill in view status in a new main tab; an empty link
                    // shows a not-found tip instead.
                    if (EmptyUtil.isNoEmpty(suretyBill)) {
                        BillShowParameter parameter = new BillShowParameter();
                        parameter.setFormId("fbd_suretybill");
                        parameter.setPkId(suretyBill.getLong("id"));
                        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        parameter.setStatus(OperationStatus.VIEW);
                        this.getView().showForm(parameter);
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("您所查询的数据不存在，请检查后再进行操作。",
                                        "AbstractSuretyRepayEntryEdit_1", "tmc-fbp-formplugin"));
                    }
                }
                break;
            default:
                break;
        }
    }
}
