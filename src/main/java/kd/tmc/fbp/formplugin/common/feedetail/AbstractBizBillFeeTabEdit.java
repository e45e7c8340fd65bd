/*
 * Drives the fee-detail tab (the "feedetail" entry) of a business bill form. It hooks F7 filters
 * and click handlers onto the tab's fields, and keeps each row's fee amount, fee rate and exchange
 * rate in step with the header amount and currency that subclasses name through
 * getBizBillCurrencyFieldProp and getBizBillFeeAmtFieldProp. It links rows to cfm_feebill records.
 * For a bill already in the database, afterBindData fills the entry from fee bills whose entries
 * point back to this bill, then recalculates every row. checkFormId splits the behaviour: forms in
 * FeeDetailEntryProp.FEENUMER_LIST use newCalculate, which also uses the row exchange rate and
 * supports fee bill numbers, while other forms use amtCalChgEvt against the header amount only.
 * Derived values are mostly written through TmcViewInputHelper.setValWithoutPropChgEvt instead of
 * model.setValue, which here feeds propertyChanged.
 */
package kd.tmc.fbp.formplugin.common.feedetail;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.sdk.annotation.SdkDeprecated;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.FeeCalTypeEnum;
import kd.tmc.fbp.common.enums.FeeDetailSrcBillStatusEnum;
import kd.tmc.fbp.common.enums.FeeSourceEnum;
import kd.tmc.fbp.common.enums.OppUnitTypeEnum;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.helper.BillChangeHistoryHelper;
import kd.tmc.fbp.common.helper.ListConstructorHelper;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.property.FeeDetailEntryProp;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 业务单据-费用信息页签编辑态控制器
 * 业务单据继承该类，注意：
 * 1. 业务单据中的费用明细分录必须和费用单保持一致,key需要一致
 * 2. 必须重写getBizBillCurrencyFieldProp和getBizBillFeeAmtFieldProp方法，获取业务单据的币种和费用基数
 */
public abstract class AbstractBizBillFeeTabEdit extends AbstractBasePlugIn implements BeforeF7SelectListener, HyperLinkClickListener {
    /**
     * 全局log
     */
    private static final Log logger = LogFactory.getLog(AbstractBizBillFeeTabEdit.class);
    /**
     * 对方账号返回标识
     */
    private static final String OPPACCTBANK_CLOSECALLBACK = "oppacctbank_closeCallBack";
    /**
     * 费用单据选择返回标识
     */
    private static final String FEEBILL_CLOSECALLBACK = "feebill_closeCallBack";

    /**
     * 注册控件监听
     *
     * @param e EventObject
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //费用账户 基础面板
        BasedataEdit feeAcctBank = (BasedataEdit) this.getView().getControl("feeacctbank");
        // Both the feeacctbank and feescheme F7s route to beforeF7Select, which dispatches on the
        // property name to acctBankF7Evt or feeSchemeF7.
        feeAcctBank.addBeforeF7SelectListener(this);
        //收费标准 基础面板
        BasedataEdit feeScheme = (BasedataEdit) this.getView().getControl("feescheme");
        feeScheme.addBeforeF7SelectListener(this);
        //对方单位文本
        TextEdit oppUnit = (TextEdit) this.getControl("feeoppunittext");
        // Clicks on the opponent unit text and opponent account text reach click(), which opens
        // the opponent unit F7 or an account list.
        oppUnit.addClickListener(this);
        //对方账号文本
        TextEdit oppAcctBank = (TextEdit) this.getControl("feeoppacctbank");
        oppAcctBank.addClickListener(this);

        // feenumber and the feedetail grid are null-checked, so forms without the fee-number
        // column still register. The four controls above are cast and used directly, so every
        // subclass form must contain them.
        TextEdit feeNumber = (TextEdit) this.getControl("feenumber");
        if (feeNumber != null) {
            feeNumber.addClickListener(this);
        }
        EntryGrid entry = (EntryGrid) this.getControl("feedetail");
        if (entry != null) {
            // The grid hyperlink listener sends a click on a row's fee number to hyperLinkClick,
            // which opens the linked fee bill.
            entry.addHyperClickListener(this);
        }
    }

    /**
     * @param evt BeforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // feeacctbank needs a currency on the row; feescheme needs the fee org, the header
        // currency and a product type. Both handlers cancel the F7 when their inputs are missing.
        String key = evt.getProperty().getName();
        if ("feeacctbank".equals(key)) {
            acctBankF7Evt(evt);
        }
        if ("feescheme".equals(key)) {
            feeSchemeF7(evt);
        }
    }

    /**
     * 按钮点击事件
     *
     * @param evt EventObject
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // 获取点击控件 key
        Control c = (Control) evt.getSource();
        // The key is lower-cased before matching, so a control key in mixed case still reaches its
        // branch.
        String key = c.getKey().toLowerCase();
        switch (key) {
            // 对方账号事件
            case "feeoppacctbank":
                //对方信息点击事件
                dealAndShowBankInfo();
                break;
            // 对方单位事件
            case "feeoppunittext":
                // 选择对方单位
                dealOppUnitF7();
                break;
            // 费用编号事件
            case "feenumber":
                //选择费用单据
                selectFeeBill();
                break;
            default:
                break;
        }
    }

    /**
     * 值变更事件
     *
     * @param e PropertyChangedArgs
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Only the first entry of the change set is read; rowIndex, newValue and oldValue all come
        // from it.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();

        switch (propertyName) {
            case "feescheme":
                //费用政策
                feeSchemeChgEvt(rowIndex, (DynamicObject) newValue);
                break;
            case "feeoppunit":
                //对方单位
                oppUnitChgEvt(rowIndex, (DynamicObject) newValue);
                break;
            case "feeoppunittype":
                //对方单位类型：清空对方单位、对方账号、对方银行
                this.getModel().setValue("feeoppunittext", null, rowIndex);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "feeoppacctbank", null, rowIndex);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "feeoppbebank", null, rowIndex);
                break;
            case "feeamt":
                // On fee-number forms the amount is first checked against the linked fee bill's
                // remaining amount, which may put oldValue back. The rate is then recomputed from
                // whatever amount is left on the row.
                if (this.checkFormId()) {
                    //校验费用明细的金额
                    checkAmtChgEvt(rowIndex, (BigDecimal) oldValue, (BigDecimal) newValue);
                    newCalculate(rowIndex, "feeamt");
                } else {
                    //业务单据费用金额
                    amtCalChgEvt(rowIndex, (BigDecimal) newValue, "feeamt");
                }
                break;
            // In newCalculate, a feerate change recomputes the amount. An excrate change, like a
            // feeamt change, recomputes the rate from the amount already on the row.
            case "feerate":
            case "excrate":
                if (this.checkFormId()) {
                    newCalculate(rowIndex, propertyName);
                } else {
                    //业务单据费率及折算费用金额
                    amtCalChgEvt(rowIndex, (BigDecimal) newValue, propertyName);
                }
                break;
            case "feenumber":
                //费用明细单据编号事件，清空数据
                numberChgEvt(rowIndex, (String) newValue);
                break;
            case "feecurrency":
                // A currency change only affects excrate on fee-number forms. An emptied currency
                // resets the rate to 1; otherwise currencyChgEvt looks the rate up.
                if (this.checkFormId()) {
                    //币种改变时，如果为空则默认填充1
                    if (EmptyUtil.isEmpty(newValue)) {
                        this.getModel().setValue("excrate", BigDecimal.ONE, rowIndex);
                    } else {
                        this.currencyChgEvt(rowIndex);
                    }
                }
                break;
            default:
                break;
        }
        // After the row-level switch, the property name is compared with the subclass's header
        // keys. A header currency change pushes the new currency into the rows, and a header
        // amount change reruns the scheme calculation.
        Pair<String, String> currencyFieldProp = getBizBillCurrencyFieldProp();
        Pair<String, String> amtFieldProp = getBizBillFeeAmtFieldProp();
        String headCurrency = currencyFieldProp.getLeft();
        String headAmt = amtFieldProp.getLeft();
        // The null checks let a subclass return a Pair whose left key is null, which skips that
        // header reaction.
        if (null != headCurrency && headCurrency.equals(propertyName)) {
            //主表币种
            headCurrencyChg((DynamicObject) newValue);
        } else if (null != headAmt && headAmt.equals(propertyName)) {
            //主表金额
            headAmtChg();
        }
    }

    /**
     * 复制数据后清空费用明细
     *
     * @param anEvent EventObject
     */
    @Override
    public void afterCopyData(EventObject anEvent) {
        super.afterCopyData(anEvent);
        // A copied bill starts with an empty fee entry, so fee bill links, numbers and amounts of
        // the source bill are not carried into the copy.
        this.getModel().deleteEntryData("feedetail");
    }

    /**
     * 数据绑定后
     *
     * @param e EventObject
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // When change-history entries were loaded into the view, the method returns at once. This
        // skips fee loading, the feesource combo items and the recalculation below.
        boolean loadEntry = BillChangeHistoryHelper.loadEntrysInfo(this.getView());
        if (loadEntry) {
            return;
        }
        // 获取主单据名称
        String entityName = getModel().getDataEntity().getDynamicObjectType().getName();
        // Only a bill already saved under this primary key can have fee bills pointing at it, so a
        // new bill skips loading.
        if (TmcDataServiceHelper.exists(this.getModel().getDataEntity().getPkValue(), entityName)) {
            //加载数据,使用table方式加速
            loadFeeDetail();
            // Field editability follows the fee scheme only while the status read by getColumn
            // equals BillStatusEnum.SAVE. In other statuses this method leaves it as the form
            // defines.
            if (BillStatusEnum.SAVE.getValue().equals(getColumn(entityName, "status"))) {
                // 根据收费标准设置分录行字段可编辑状态
                setFeeEntryEnableByScheme(null);
            }
        }
        // The feesource combo is given exactly these four items in this order, replacing any items
        // the control had.
        ComboEdit feeSource = (ComboEdit) this.getControl("feesource");
        List<ComboItem> data = new ArrayList<>(4);
        data.add(new ComboItem(new LocaleString(FeeSourceEnum.HAND.getName()), FeeSourceEnum.HAND.getValue()));
        data.add(new ComboItem(new LocaleString(FeeSourceEnum.BATCHINPUT.getName()), FeeSourceEnum.BATCHINPUT.getValue()));
        data.add(new ComboItem(new LocaleString(FeeSourceEnum.LINKGEN.getName()), FeeSourceEnum.LINKGEN.getValue()));
        data.add(new ComboItem(new LocaleString(FeeSourceEnum.BIZPATCH.getName()), FeeSourceEnum.BIZPATCH.getValue()));
        feeSource.setComboItems(data);

        DynamicObjectCollection entrys = getModel().getEntryEntity("feedetail");
        // Every row is recalculated after binding. Fee-number forms derive the rate from amount,
        // exchange rate and header amount; other forms derive the rate from amount and header
        // amount. An empty header amount shows its tip once per row.
        for (int rowIndex = 0; rowIndex < entrys.size(); rowIndex++) {
            //如果为费用单据编号表单，需要重新计算
            if (this.checkFormId()) {
                newCalculate(rowIndex, "feeamt");
            } else {
                //按费用金额反算费率
                amtCalChgEvt(rowIndex, (BigDecimal) getModel().getValue("feeamt", rowIndex), "feeamt");
            }
        }
    }

    /**
     * Reads a header column under a neutral name. Credit-limit forms read baseColumn as the field
     * key itself. Other forms map "number" to billno and "status" to billstatus, and any other
     * name returns "" without reading the model. For example, on a form mapping to cfm_loanbill,
     * getColumn(x, "status") reads billstatus.
     */
    private String getColumn(String formId, String baseColumn) {
        if ("cfm_creditlimit".equals(TmcBusinessBaseHelper.getBillFormId(formId))) {
            return (String )this.getModel().getValue(baseColumn);
        }
        if ("number".equals(baseColumn)) {
            return (String) this.getModel().getValue("billno");
        }
        if ("status".equals(baseColumn)) {
            return (String) this.getModel().getValue("billstatus");
        }
        return "";
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        //费用单据编号点击
        if ("feenumber".equals(fieldName)) {
            int rowIndex = evt.getRowIndex();
            // A rowIndex of -1 means the click was not on a data row, so nothing opens.
            if (rowIndex > -1) {
                DynamicObject entry = getModel().getEntryRowEntity("feedetail", rowIndex);
                String linkNo = entry.getString("feenumber");
                if (EmptyUtil.isNoEmpty(linkNo)) {
                    BillShowParameter parameter = new BillShowParameter();
                    parameter.setFormId("cfm_feebill");
                    // The row stores only the fee bill number, so the bill id is looked up by
                    // billno here before the bill is opened read-only in a new main tab.
                    DynamicObject bizBill =
                            TmcDataServiceHelper.loadSingle("cfm_feebill", "id", new QFilter("billno", "=", linkNo).toArray());
                    parameter.setPkId(bizBill.getPkValue());
                    parameter.setStatus(OperationStatus.VIEW);
                    parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(parameter);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("您所查询的数据不存在，请检查后再进行操作", "ContractRateAdjustTabEdit_01", "tmc-cfm-formplugin"));
                }
            }
        }
    }

    /**
     * @param e BeforeClosedEvent
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        //获取数据变更属性,只有暂存且非查看状态才需要弹出数据保存提示
        BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        // The status comes from getColumn with the show parameter's form id. Credit-limit forms
        // therefore read "status" directly, and others read billstatus.
        String billStatus = this.getColumn(billShowParameter.getFormId(), "status");
        // The unsaved-data prompt on close is kept only for a bill in SAVE status that is opened
        // in a non-view state; in every other case it is switched off.
        if (!BillStatusEnum.SAVE.getValue().equals(billStatus) || billShowParameter.getStatus() == OperationStatus.VIEW) {
            e.setCheckDataChange(false);
        }
    }

    /**
     * 新增行
     *
     * @param e AfterAddRowEventArgs
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        EntryProp entryProp = e.getEntryProp();
        String entryName = entryProp.getName();
        // Only the fee-detail entry gets defaults; rows added to other entries pass through.
        if ("feedetail".equals(entryName)) {
            ProductTypeEnum productTypeEnum = getProductTypeEnum();
            // The header currency is read once, so every row added in one batch gets the same
            // currency.
            DynamicObject currency = (DynamicObject) this.getModel().getValue(getBizBillCurrencyFieldProp().getLeft());
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            for (RowDataEntity row : rowDataEntities) {
                int index = row.getRowIndex();
                if (index >= 0) {
                    this.getModel().setValue("feecurrency", currency, index);
                    // New rows are always marked LINKGEN, the source that beforeDeleteRow lets the
                    // user delete without conditions.
                    this.getModel().setValue("feesource", FeeSourceEnum.LINKGEN.getValue(), index);
                    // The product type is written only when the form has a feeproducttype control
                    // and its form id maps to a ProductTypeEnum.
                    if (EmptyUtil.isNoEmpty(this.getControl("feeproducttype")) && EmptyUtil.isNoEmpty(productTypeEnum)) {
                        this.getModel().setValue("feeproducttype", productTypeEnum.getValue(), index);
                    }
                }
            }

        }

    }

    /**
     * 操作执行前校验
     *
     * @param args BeforeDoOperationEventArgs
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String opKey = op.getOperateKey();
        // save and submit hand the current form id to the operation under the option variable
        // FeeDetailEditPageSaveOp. newentryfee is validated, and all other keys pass unchanged.
        switch (opKey) {
            case "save":
            case "submit":
                //传入当前表单标识
                op.getOption().setVariableValue("FeeDetailEditPageSaveOp", this.getView().getFormShowParameter().getFormId());
                break;
            case "newentryfee":
                // 新增费用行前确保基本信息里业务单据金额、币种，组织不为空
                Pair<String, String> amtFieldProp = getBizBillFeeAmtFieldProp();
                BigDecimal bizAmt = (BigDecimal) this.getModel().getValue(amtFieldProp.getLeft());
                // A missing fee base cancels the operation and returns at once. The currency and
                // org checks below do not return, so both of their tips can appear together before
                // the add is cancelled.
                if (EmptyUtil.isEmpty(bizAmt)) {
                    //!@费用信息：费用基数不能为空。
                    this.getView().showTipNotification(getFiledNullTips(amtFieldProp.getRight()));
                    args.setCancel(true);
                    return;
                }
                Pair<String, String> currencyFieldProp = getBizBillCurrencyFieldProp();
                DynamicObject headCurrency = (DynamicObject) this.getModel().getValue(currencyFieldProp.getLeft());
                if (EmptyUtil.isEmpty(headCurrency)) {
                    //!@费用信息：费用基数币种不能为空。
                    this.getView().showTipNotification(getFiledNullTips(currencyFieldProp.getRight()));
                    args.setCancel(true);
                }
                DynamicObject feeOrg = (DynamicObject) this.getModel().getValue(getFeeOrgPropByView());
                if (EmptyUtil.isEmpty(feeOrg)) {
                    // The org tip uses the display name read from the model's property, since no
                    // subclass supplies a label for the org field as it does for amount and
                    // currency.
                    String propLocalName = this.getModel().getProperty(getFeeOrgPropByView()).getDisplayName().getLocaleValue();
                    //!@费用信息：组织不能为空。
                    this.getView().showTipNotification(getFiledNullTips(propLocalName));
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {

        // 刷新视图界面
        List<String> refreshView = Arrays.asList("audit", "unaudit", "unsubmit");
        // The form refreshes only after audit, unaudit or unsubmit reports success; a null
        // operation result counts as no success.
        if (refreshView.contains(e.getOperateKey()) && e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        int[] rows = e.getRowIndexs();
        EntryProp entryProp = e.getEntryProp();
        // Deletions in other entries, and empty selections, pass through without checks.
        if (!"feedetail".equals(entryProp.getName()) || rows.length <= 0) {
            return;
        }
        for (int row : rows) {
            DynamicObject rowInfo = getModel().getEntryRowEntity("feedetail", row);
            String feeSource = rowInfo.getString("feesource");
            // Rows with an empty source or a LINKGEN source can always be deleted. Other sources
            // are deletable only on fee-number forms when the row carries a fee number. The first
            // failing row cancels the whole delete, and its tip shows the 1-based position, so
            // index 2 is reported as row 3.
            if (EmptyUtil.isNoEmpty(feeSource) && !FeeSourceEnum.LINKGEN.getValue().equals(feeSource)) {
                // 来源是关联生成，才支持删除行
                // 其他来源必须关联费用单据
                if (this.checkFormId() && EmptyUtil.isNoEmpty(rowInfo.getString("feenumber"))) {
                    continue;
                }
                //将要删除的费用明细来源不为关联生成!
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%d行来源是非关联生成的费用明细不能删除，请重新选择数据。",
                        "AbstractBizBillFeeTabEdit_01", "tmc-cfm-formplugin"), row + 1));
                e.setCancel(true);
                return;
            }
        }
    }

    /**
     * 对方主体单位选择基础面板
     */
    private void dealOppUnitF7() {
        // The entry's current row decides the unit type. For OTHER the text stays free input; for
        // any other type the click is passed to the feeoppunit base-data control so its F7 opens,
        // and the pick then reaches oppUnitChgEvt.
        int indexRow = this.getModel().getEntryCurrentRowIndex("feedetail");
        DynamicObject rowInfo = getModel().getEntryRowEntity("feedetail", indexRow);
        String oppUnitType = rowInfo.getString("feeoppunittype");
        //其他类型，不存在选择事件
        if (OppUnitTypeEnum.OTHER.getValue().equals(oppUnitType)) {
            return;
        }
        BasedataEdit control = (BasedataEdit) this.getControl("feeoppunit");
        control.click();
    }

    /**
     * @Description 处理对方账号信息
     */
    private void dealAndShowBankInfo() {
        int indexRow = this.getModel().getEntryCurrentRowIndex("feedetail");
        DynamicObject rowInfo = getModel().getEntryRowEntity("feedetail", indexRow);
        String oppUnitType = rowInfo.getString("feeoppunittype");
        // FINORGINFO and OTHER unit types get no account list, so the click does nothing. The same
        // holds when no opponent unit is set.
        if (OppUnitTypeEnum.FINORGINFO.getValue().equals(oppUnitType) || OppUnitTypeEnum.OTHER.getValue().equals(oppUnitType)) {
            return;
        }
        DynamicObject oppUnit = rowInfo.getDynamicObject("feeoppunit");
        if (EmptyUtil.isNoEmpty(oppUnit)) {
            String oppUnitEntityType = oppUnit.getDataEntityType().getName();
            Object oppUnitId = oppUnit.getPkValue();
            Object innerOrgId = null;
            // 如果单位类型是供应商或者客户,先判断单位是否对应内部组织，如果对应内部组织则优先取内部组织
            if (StringUtils.equals(oppUnitEntityType, "bd_supplier")
                    || StringUtils.equals(oppUnitEntityType, "bd_customer")) {
                DynamicObject innerOrg = TmcBusinessBaseHelper.getInternalOrg(oppUnit);
                if (EmptyUtil.isEmpty(innerOrg)) {
                    QFilter qFilter = new QFilter("id", "=", oppUnitId);
                    DynamicObject entryBankDO = TmcDataServiceHelper.loadSingle(oppUnitEntityType, "entry_bank", qFilter.toArray());
                    if (entryBankDO.getDynamicObjectCollection("entry_bank").size() == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("请维护对应客商的银行信息。", "AbstractBizBillFeeTabEdit_02", "tmc-cfm-formplugin"));
                        return;
                    }
                } else {
                    innerOrgId = innerOrg.getPkValue();
                }
            }
            // For entity types other than bd_supplier, bd_customer and bos_org, lsp stays as
            // constructed here and is still shown with the callback.
            ListShowParameter lsp = new ListShowParameter();
            switch (oppUnitEntityType) {
                case "bd_supplier":
                    //供应商优先取组织，组织没有就取银行
                    if (EmptyUtil.isNoEmpty(innerOrgId)) {
                        //内部组织
                        lsp = ListConstructorHelper.getAccountbanksInfoShowParameter(innerOrgId);
                    } else {
                        //供应商银行信息
                        lsp = ListConstructorHelper.getSupplierBankInfoShowParameter(oppUnitId);
                    }
                    break;
                case "bd_customer":
                    //优先取组织bos_org，组织没有就取银行
                    if (EmptyUtil.isNoEmpty(innerOrgId)) {
                        //内部组织
                        lsp = ListConstructorHelper.getAccountbanksInfoShowParameter(innerOrgId);
                    } else {
                        lsp = ListConstructorHelper.getCustomerBankInfoShowParameter(oppUnitId);
                    }
                    break;
                case "bos_org":
                    lsp = ListConstructorHelper.getAccountbanksInfoShowParameter(oppUnitId);
                    break;
                default:
                    break;
            }
            //打开账号列表
            CloseCallBack closeCallBack = new CloseCallBack(this, OPPACCTBANK_CLOSECALLBACK);
            lsp.setCloseCallBack(closeCallBack);
            this.getView().showForm(lsp);
        }
    }

    /**
     * @Description 选择费用单据
     */
    private void selectFeeBill() {
        String formId = this.getView().getFormShowParameter().getFormId();
        String entityNumber;
        // The fee bill list entity is chosen from the form id. "gm_pledgebill" becomes
        // "gm_pledgefeebill", the two cim investment forms use "cfm_feebill", and the fallback
        // keeps the text before the first underscore, so "cfm_loanbill" gives "cfm_feebill".
        if (FeeDetailEntryProp.BDIM_FEE_FORMID.contains(formId)) {
            entityNumber = "bdim_feebill";
        } else if ("gm_pledgebill".equals(formId)) {
            entityNumber = formId.replace("bill", "feebill");
        } else if ("cfm_creditlimit".equals(TmcBusinessBaseHelper.getBillFormId(formId))){
            entityNumber = "creditm_feebill";
        } else if ("cim_invest_contract".equals(formId) || "cim_invest_loanbill".equals(formId)) {
            entityNumber = "cfm_feebill";
        } else {
            entityNumber = formId.split("_")[0] + "_feebill";
        }
        ListShowParameter lsp = ShowFormHelper.createShowListForm(entityNumber, false);
        // 按组织、状态、剩余金额过滤可选的费用单
        lsp.getListFilterParameter().getQFilters().add(getFeeNumberQFilter());
        logger.info("show的单据布局是" + formId + "过滤条件是:" + lsp.getListFilterParameter().getQFilters());
        lsp.setCloseCallBack(new CloseCallBack(this, FEEBILL_CLOSECALLBACK));
        this.getView().showForm(lsp);
    }

    /**
     * 页面关闭回调
     *
     * @param e ClosedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // Empty return data leaves the row untouched.
        if (EmptyUtil.isEmpty(returnData)) {
            return;
        }
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
        switch (actionId) {
            //费用单据编号返回
            case FEEBILL_CLOSECALLBACK:
                // Only the first selected row is used for either callback.
                feeBillCloseCallBack(selectedRows.get(0));
                break;
            //对方账号返回
            case OPPACCTBANK_CLOSECALLBACK:
                oppAcctBankCloseCallBack(selectedRows.get(0));
                break;
            default:
                break;
        }

    }

    /**
     * @Description 费用单据选择返回处理
     */
    private void feeBillCloseCallBack(ListSelectedRow row) {
        IDataModel model = this.getModel();
        // The picked fee bill is always loaded from cfm_feebill by primary key, whichever list
        // entity selectFeeBill opened.
        DynamicObject feeBill = TmcDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "cfm_feebill");
        //当前的费用明细分录
        DynamicObjectCollection feeDetailEntrys = model.getEntryEntity("feedetail");
        // 选中的费用单据编号
        String feeNumber = feeBill.getString("billno");
        // Duplicate guard: a fee bill number already present on any row of the entry, including
        // the current row, is rejected with a tip and nothing is filled.
        List<DynamicObject> existFeeNumber = feeDetailEntrys.stream().filter(r -> feeNumber.equals(r.getString("feenumber"))).collect(Collectors.toList());
        if (EmptyUtil.isEmpty(existFeeNumber)) {
            //不存在，则自动填入基本信息
            int indexRow = model.getEntryCurrentRowIndex("feedetail");
            // These writes use setValue, so each raises propertyChanged: feescheme reruns
            // feeSchemeChgEvt, and on fee-number forms the final feeamt runs checkAmtChgEvt and
            // newCalculate. The order matters. feebillid is written before feeamt because the
            // amount check loads the fee bill through feebillid. feeamt comes after feescheme, so
            // the bill's enpayamt replaces any amount the scheme computed.
            model.setValue("feenumber", feeBill.getString("billno"), indexRow);
            model.setValue("feecurrency", feeBill.getDynamicObject("currency"), indexRow);
            model.setValue("feescheme", feeBill.getDynamicObject("feescheme"), indexRow);
            model.setValue("feetype", feeBill.getDynamicObject("feetype"), indexRow);
            model.setValue("feepaydate", feeBill.getDate("paydate"), indexRow);
            //值判空，没填费率时取费用单据的费率
            if (EmptyUtil.isEmpty(model.getValue("feerate"))) {
                model.setValue("feerate", feeBill.getBigDecimal("amountrate"), indexRow);
            }
            model.setValue("feesettletype", feeBill.getDynamicObject("settlementtype"), indexRow);
            model.setValue("feeacctbank", feeBill.getDynamicObject("feeacctbank"), indexRow);
            model.setValue("feeoppunittype", feeBill.getString("oppunittype"), indexRow);
            model.setValue("feeoppunit", feeBill.getDynamicObject("oppunit"), indexRow);
            model.setValue("feeoppunittext", feeBill.getString("oppunittext"), indexRow);
            model.setValue("feeoppacctbank", feeBill.getString("oppacctbank"), indexRow);
            model.setValue("feeoppbebank", feeBill.getDynamicObject("oppbebank"), indexRow);
            model.setValue("feeissettle", feeBill.getBoolean("issettle"), indexRow);
            // The source is copied from the fee bill without a change event.
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "feesource",
                    feeBill.getString("feesource"), indexRow);
            model.setValue("feeremark", feeBill.getString("description"), indexRow);
            model.setValue("feebillid", feeBill.getPkValue(), indexRow);
            model.setValue("feeamt", feeBill.getBigDecimal("enpayamt"), indexRow);
            //存在分摊方式字段时，取费用单的分摊方式
            DynamicProperty shareTypeProp = feeDetailEntrys.getDynamicObjectType().getProperty("freesharetype");
            if (shareTypeProp != null) {
                model.setValue("freesharetype", feeBill.getString("sharetype"));
            }
            //费用单号选择后处理费用信息
            setFeeValueAfterSelectFeeNumber(feeBill, indexRow);
        } else {
            //已选择相同的费用明细“%s”，不允许重复选择。
            this.getView().showTipNotification(String.format(ResManager.loadKDString("已选择相同的费用明细“%s”，不允许重复选择。",
                    "AbstractBizBillFeeTabEdit_10", "tmc-fbp-formplugin"), feeNumber));
        }
    }

    /**
     * @Description 根据对方账号set相应值
     */
    private void oppAcctBankCloseCallBack(ListSelectedRow row) {
        // Works on the entry's current row, whose opponent unit decides how the picked list row is
        // read.
        int indexRow = this.getModel().getEntryCurrentRowIndex("feedetail");
        DynamicObject rowInfo = getModel().getEntryRowEntity("feedetail", indexRow);
        DynamicObject oppUnit = rowInfo.getDynamicObject("feeoppunit");
        Object entryKey = row.getEntryPrimaryKeyValue();
        String entityName = oppUnit.getDataEntityType().getName();
        DynamicObject innerOrg = null;
        // The internal-org check repeats the one in dealAndShowBankInfo, so the branch taken here
        // matches the list that was opened.
        if ("bd_supplier".equals(entityName) || "bd_customer".equals(entityName)) {
            innerOrg = TmcBusinessBaseHelper.getInternalOrg(oppUnit);
        }
        // 如果选择是供应商或者客户，则取供应商上的银行账户

        if ((StringUtils.equals(entityName, "bd_supplier") || StringUtils.equals(entityName, "bd_customer")) && EmptyUtil.isEmpty(innerOrg)) {
            // For a partner without an internal org, the returned entry key identifies one
            // entry_bank row; the loop finds that row and copies its account number and bank.
            DynamicObject oppUnitDetail = TmcDataServiceHelper.loadSingle(oppUnit.getDataEntityType().getName(),
                    "id,bankaccount,bank", new QFilter[]{new QFilter("entry_bank.id", "=", entryKey)});
            DynamicObjectCollection entryBank = oppUnitDetail.getDynamicObjectCollection("entry_bank");
            for (DynamicObject entry : entryBank) {
                if (entry.getPkValue().equals(entryKey)) {
                    getModel().setValue("feeoppacctbank", entry.getString("bankaccount"), indexRow);
                    getModel().setValue("feeoppbebank", entry.getDynamicObject("bank"), indexRow);
                    break;
                }
            }
            //如果选择是内部组织或者对应内部组织的客商，则取账户银行账户
        } else if ("bos_org".equals(entityName) || EmptyUtil.isNoEmpty(innerOrg)) {
            // For an org, or a partner mapped to an internal org, the list row key is a
            // bd_accountbanks id. Its number becomes the account text, and the bebank of its bank
            // becomes the opponent bank, each only when present.
            DynamicObject accountBanksDO = TmcDataServiceHelper.loadSingle("bd_accountbanks",
                    "id,bank,number", new QFilter("id", "=", row.getPrimaryKeyValue()).toArray());
            getModel().setValue("feeoppacctbank", accountBanksDO.getString("number"), indexRow);
            DynamicObject bankDO = accountBanksDO.getDynamicObject("bank");
            //对方账号带出对方银行编码
            if (!EmptyUtil.isEmpty(bankDO)) {
                DynamicObject beBankDO = bankDO.getDynamicObject("bebank");
                if (!EmptyUtil.isEmpty(beBankDO)) {
                    getModel().setValue("feeoppbebank", beBankDO.getPkValue(), indexRow);
                }
            }
        }
    }

    /**
     * 金额字段计算
     * 规则：
     * 1.费用基数为空时，提示；不为空时判断是找比例还是反算
     * 2.根据比例与费用基数算费用金额；根据费用金额与费用基数算费用比例
     */
    private void amtCalChgEvt(int rowIndex, BigDecimal newValue, String fieldProp) {
        //根据费用基数算费用金额，根据费用基数与费用金额算费用比例
        Pair<String, String> amtFieldProp = getBizBillFeeAmtFieldProp();
        BigDecimal bizAmt = (BigDecimal) this.getModel().getValue(amtFieldProp.getLeft());
        if (EmptyUtil.isEmpty(bizAmt)) {
            //!@费用信息：费用基数不能为空。
            this.getView().showTipNotification(getFiledNullTips(amtFieldProp.getRight()));
            return;
        }
        //按比例计算金额： 金额=费用基数*费率/100（保留费用基数精度，四舍五入）
        if ("feerate".equals(fieldProp)) {
            // Example: a fee base of 1000.00 (scale 2) and a rate of 1.5 give 1500.000 / 100,
            // rounded to scale 2, which is 15.00. The result always takes the fee base's scale.
            BigDecimal feeAmt = bizAmt.multiply(newValue).divide(Constants.ONE_HUNDRED, bizAmt.scale(), RoundingMode.HALF_UP);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "feeamt", feeAmt, rowIndex);
        } else {
            //按金额计算比例：费用比例=当前费用金额/业务单据金额 *100（保留费用基数精度，四舍五入）
            BigDecimal rateAmt = newValue.multiply(Constants.ONE_HUNDRED).divide(bizAmt, bizAmt.scale(), RoundingMode.HALF_UP);
            if (rateAmt.compareTo(Constants.MAX_AMOUNT) > 0) {
                rateAmt = Constants.ZERO;
            }
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "feerate", rateAmt, rowIndex);
        }
    }

    /**
     * 费用金额、费率或汇率变更时重新计算
     *
     * @param fieldProp 变化的 key
     */
    private void newCalculate(int rowIndex, String fieldProp) {
        Pair<String, String> amtFieldProp = getBizBillFeeAmtFieldProp();
        BigDecimal bizAmt = (BigDecimal) this.getModel().getValue(amtFieldProp.getLeft());
        if (EmptyUtil.isEmpty(bizAmt)) {
            //!@费用信息：费用基数不能为空。
            this.getView().showTipNotification(getFiledNullTips(amtFieldProp.getRight()));
            return;
        }
        DynamicObject feeCur = (DynamicObject) this.getModel().getValue("feecurrency", rowIndex);
        if (EmptyUtil.isEmpty(feeCur)) {
            //费用信息中的币种不能为空。
            this.getView().showTipNotification(ResManager.loadKDString("费用信息中的币种不能为空。",
                    "AbstractBizBillFeeTabEdit_04", "tmc-fbp-formplugin"));
            return;
        }
        BigDecimal excRate = (BigDecimal) this.getModel().getValue("excrate", rowIndex);
        if (EmptyUtil.isEmpty(excRate)) {
            //费用信息中的折债务币种汇率不能为空。
            this.getView().showTipNotification(ResManager.loadKDString("费用信息中的折债务币种汇率不能为空。",
                    "AbstractBizBillFeeTabEdit_15", "tmc-fbp-formplugin"));
            return;
        }
        BigDecimal feeRate = (BigDecimal) this.getModel().getValue("feerate", rowIndex);
        BigDecimal feeAmt = (BigDecimal) this.getModel().getValue("feeamt", rowIndex);
        //计算金额，true给费用金额，否则给费率
        boolean calAmt = (EmptyUtil.isNoEmpty(feeRate) && EmptyUtil.isNoEmpty(excRate)) && "feerate".equals(fieldProp);
        //计算费率
        boolean calRate = (EmptyUtil.isNoEmpty(feeAmt) && EmptyUtil.isNoEmpty(excRate)) && ("feeamt".equals(fieldProp) || "excrate".equals(fieldProp));
        if (calAmt) {
            //计算公式：费用金额 =费用基数*费用比例/汇率/100
            BigDecimal newAmt = bizAmt.multiply(feeRate).divide(excRate, 10, RoundingMode.HALF_UP).divide(Constants.ONE_HUNDRED, bizAmt.scale(), RoundingMode.HALF_UP);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "feeamt", newAmt, rowIndex);
        }
        if (calRate) {
            //计算公式：费用比例=折算后费用金额/费用基数*100
            BigDecimal newRate = feeAmt.multiply(excRate).multiply(Constants.ONE_HUNDRED).divide(bizAmt, bizAmt.scale(), RoundingMode.HALF_UP);
            if (newRate.compareTo(Constants.MAX_AMOUNT) > 0) {
                newRate = Constants.ZERO;
            }
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "feerate", newRate, rowIndex);
        }
    }

    /**
     * 主表币种字段，由业务单据实现
     *
     * @return Left 主币种字段的标识，Right 字段显示名称
     */
    public abstract Pair<String, String> getBizBillCurrencyFieldProp();

    /**
     * 主表费用基数字段，由业务单据实现
     *
     * @return Left 主金额字段的标识，Right 字段显示名称
     */
    public abstract Pair<String, String> getBizBillFeeAmtFieldProp();

    /**
     * 主表头金额字段变更时，根据收费标准重新计算费用明细
     */
    private void headAmtChg() {
        // 获取业务单据名称
        String currEntity = this.getModel().getDataEntityType().getName();
        List<String> lcEntitys = Arrays.asList(
                ProductTypeEnum.LC_LETTER.getEntity(),
                ProductTypeEnum.LC_ARRIVAL.getEntity(),
                ProductTypeEnum.LC_PRESENT.getEntity(),
                ProductTypeEnum.LC_FORFAIT.getEntity(),
                ProductTypeEnum.LC_CHANGE.getEntity(),
                ProductTypeEnum.LC_APPLY.getEntity());
        // Letter-of-credit bills of these six entities keep their fee rows as they are when the
        // header amount changes.
        if (lcEntitys.contains(currEntity)) {
            return;
        }
        DynamicObjectCollection entrys = getModel().getEntryEntity("feedetail");
        // Rows with a scheme are recalculated through feeSchemeChgEvt. Rows without one have both
        // amount and rate set to 0 without change events.
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject feeScheme = entrys.get(i).getDynamicObject("feescheme");
            if (EmptyUtil.isNoEmpty(feeScheme)) {
                feeSchemeChgEvt(i, feeScheme);
            } else {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "feeamt", 0, i);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "feerate", 0, i);
            }
        }
    }

    /**
     * 主表头币种字段变更时，更新费用信息的费用币种
     */
    private void headCurrencyChg(DynamicObject currency) {
        DynamicObjectCollection entrys = getModel().getEntryEntity("feedetail");
        // 已关联费用单据编号的行不更新币种
        boolean checkFromId = this.checkFormId();
        for (int i = 0; i < entrys.size(); i++) {
            String feeNumber = checkFromId ? entrys.get(i).getString("feenumber") : null;
            if (EmptyUtil.isEmpty(feeNumber)) {
                getModel().setValue("feecurrency", currency, i);
            }
        }
    }

    /**
     * 收费标准变更
     * 规则：
     * 1.费用基数为空时，提示；不为空时判断是找比例还是反算
     * 2.根据比例与费用基数算费用金额；根据费用金额与费用基数算费用比例
     *
     * @param rowIndex   费用分类分录所在行
     * @param feeScheme  收费标准基础
     */
    private void feeSchemeChgEvt(int rowIndex, DynamicObject feeScheme) {
        //收费标准为空时，费用类型置0
        boolean schemeNoEmpty = EmptyUtil.isNoEmpty(feeScheme);
        // A null scheme writes 0, not null, into feetype.
        getModel().setValue("feetype", schemeNoEmpty ? feeScheme.getDynamicObject("feetype") : 0, rowIndex);
        if (schemeNoEmpty) {
            // 是否结算取收费标准手工结算的相反值
            getModel().setValue("feeissettle", !feeScheme.getBoolean("handsettle"), rowIndex);
            //非空时，根据费率还是金额进行金额和费用的初始化
            String feeCalType = feeScheme.getString("feecaltype");
            // amountrate is a percentage when feecaltype is ratio, and a fixed amount otherwise.
            // The ratio case writes it to feerate and derives the amount; the other case writes it
            // to feeamt and derives the rate.
            BigDecimal amt = feeScheme.getBigDecimal("amountrate");
            if (FeeCalTypeEnum.ratio.getValue().equals(feeCalType)) {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "feerate", amt, rowIndex);
                if (this.checkFormId()) {
                    newCalculate(rowIndex, "feerate");
                } else {
                    amtCalChgEvt(rowIndex, amt, "feerate");
                }
            } else {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "feeamt", amt, rowIndex);
                if (this.checkFormId()) {
                    newCalculate(rowIndex, "feeamt");
                } else {
                    amtCalChgEvt(rowIndex, amt, "feeamt");
                }
            }
        } else {
            // 收费标准为空时，默认不结算
            getModel().setValue("feeissettle", false, rowIndex);
        }
        // 根据收费标准设置分录行字段可编辑状态
        setFeeEntryEnableByScheme(rowIndex);
    }

    /**
     * 对方单位变更事件，处理对方单位文本和对方账号
     *
     * @param rowIndex 发生变化的分录所在行
     * @param newValue 指变更后的新值
     */
    private void oppUnitChgEvt(int rowIndex, DynamicObject newValue) {
        if (EmptyUtil.isNoEmpty(newValue)) {
            // The unit name becomes the display text, and the account and bank of the previous
            // unit are cleared. A null new unit leaves all three fields as they were.
            this.getModel().setValue("feeoppunittext", newValue.getString("name"), rowIndex);
            // 清空对方账号的字段
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "feeoppacctbank", null, rowIndex);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "feeoppbebank", null, rowIndex);
        }
    }

    /**
     * 校验费用明细的金额
     *
     * @param rowIndex 发生变化的分录所在行
     * @param newValue 指变更后的新值
     */
    private void checkAmtChgEvt(int rowIndex, BigDecimal oldValue, BigDecimal newValue) {
        // Only rows linked to a fee number are checked.
        if (EmptyUtil.isNoEmpty(this.getModel().getValue("feenumber", rowIndex))) {
            //查询当前费用单据编号关联的所有费用明细
            DynamicObject feeBill = TmcDataServiceHelper.loadSingle(this.getModel().getValue("feebillid", rowIndex), "cfm_feebill");
            DynamicObjectCollection entrys = feeBill.getDynamicObjectCollection("entry");
            // 获取当前单据名称
            String entityName = getModel().getDataEntity().getDynamicObjectType().getName();
            //其他单据的费用明细合计
            BigDecimal allFeeAmt = entrys.stream().filter(row ->
                            !FeeDetailSrcBillStatusEnum.NOAUDIT.getValue().equals(row.getString("srcstatus")) &&
                                    !row.getString("srcbillno").equals(this.getColumn(entityName, "number")))
                    .map(row -> row.getBigDecimal("feedetailamt"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            //剩余可录入的费用金额
            BigDecimal enPayAmt = feeBill.getBigDecimal("payamt").subtract(allFeeAmt);

            //!@所选费用明细“%s”的费用金额为负数，录入的费用金额应为负数。
            if (enPayAmt.compareTo(BigDecimal.ZERO) < 0 && newValue.compareTo(BigDecimal.ZERO) > 0) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("所选费用明细“%s”的费用金额为负数，录入的费用金额应为负数。",
                        "AbstractBizBillFeeTabEdit_13", "tmc-fbp-formplugin"), feeBill.getString("billno")));
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "feeamt", oldValue, rowIndex);
            }
            //!@所选费用明细“%s”的费用金额为正数，录入的费用金额应为正数。
            if (enPayAmt.compareTo(BigDecimal.ZERO) > 0 && newValue.compareTo(BigDecimal.ZERO) < 0) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("所选费用明细“%s”的费用金额为正数，录入的费用金额应为正数。",
                        "AbstractBizBillFeeTabEdit_14", "tmc-fbp-formplugin"), feeBill.getString("billno")));
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "feeamt", oldValue, rowIndex);
            }

            //!@录入的费用金额超过关联的费用明细“%s”的剩余费用金额。
            if (newValue.abs().compareTo(enPayAmt.abs()) > 0) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("录入的费用金额超过关联的费用明细“%s”的剩余费用金额。",
                        "AbstractBizBillFeeTabEdit_09", "tmc-fbp-formplugin"), feeBill.getString("billno")));
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "feeamt", oldValue, rowIndex);
            }
        }
    }

    /**
     * @Description 费用单据编号变更事件
     */
    private void numberChgEvt(int rowIndex, String newValue) {
        // Only a cleared number resets the row. The linked fields are emptied without events and
        // excrate returns to Constants.ONE. feesource goes through setValue to LINKGEN, which
        // makes the row deletable again.
        if (EmptyUtil.isEmpty(newValue)) {
            IDataModel model = this.getModel();
            IFormView view = this.getView();
            TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "feenumber", null, rowIndex);
            TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "feescheme", null, rowIndex);
            TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "feetype", null, rowIndex);
            TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "feepaydate", null, rowIndex);
            TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "feecurrency", null, rowIndex);
            TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "feerate", null, rowIndex);
            TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "feesettletype", null, rowIndex);
            TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "feeacctbank", null, rowIndex);
            TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "feeoppunittype", null, rowIndex);
            TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "feeoppunit", null, rowIndex);
            TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "feeoppunittext", null, rowIndex);
            TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "feeoppacctbank", null, rowIndex);
            TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "feeoppbebank", null, rowIndex);
            TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "feeissettle", null, rowIndex);

            this.getModel().setValue("feesource", FeeSourceEnum.LINKGEN.getValue(), rowIndex);
            TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "feeremark", null, rowIndex);
            TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "feebillid", null, rowIndex);
            TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "feebillentryid", null, rowIndex);
            TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "feeamt", null, rowIndex);
            TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "excrate", Constants.ONE, rowIndex);
        }
    }

    /**
     * The rate is looked up for the entity's main org from getMainOrg, not the field from
     * getFeeOrgPropByView. An empty header currency leaves excrate unchanged.
     */
    private void currencyChgEvt(int rowIndex) {
        Pair<String, String> currencyFieldProp = getBizBillCurrencyFieldProp();
        DynamicObject headCurrency = (DynamicObject) this.getModel().getValue(currencyFieldProp.getLeft());
        if (EmptyUtil.isEmpty(headCurrency)) {
            return;
        }
        DynamicObject feeCurrency = (DynamicObject) this.getModel().getValue("feecurrency", rowIndex);
        String mainOrg = this.getModel().getDataEntityType().getMainOrg();
        DynamicObject feeOrg = (DynamicObject) this.getModel().getValue(mainOrg);
        this.getModel().setValue("excrate", getExcRate(feeOrg, headCurrency, feeCurrency), rowIndex);
    }

    /**
     * @description 加载费用明细数据
     */
    public void loadFeeDetail() {
        logger.info("loadFeeDetail()父类方法,执行");
        // A bill without an id has nothing pointing at it yet, so loading stops.
        Long pkId = (Long) getModel().getValue("id");
        if (EmptyUtil.isEmpty(pkId)) {
            return;
        }
        // Fee bills are found through their entries' source bill id, optionally narrowed by the
        // inner-org filter from TmcBusinessBaseHelper.
        QFilter feeIdFilter = new QFilter("entry.srcbillid", "=", pkId);
        //限制当前组织
        QFilter cfmInnerOrgQfilter = TmcBusinessBaseHelper.getCfmInnerOrgQfilter(getModel().getDataEntityType().getName());
        if (EmptyUtil.isNoEmpty(cfmInnerOrgQfilter)) {
            feeIdFilter = feeIdFilter.and(cfmInnerOrgQfilter);
        }
        // Keeps LINKGEN fee bills in any status. HAND, BIZPATCH and BATCHINPUT fee bills are kept
        // only once they reach the AUDIT status.
        QFilter dataIsoRateFilter =  new QFilter("feesource", "=", FeeSourceEnum.LINKGEN.getValue()).or(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()).
                and(new QFilter("feesource", "in", Arrays.asList(FeeSourceEnum.HAND.getValue(), FeeSourceEnum.BIZPATCH.getValue(), FeeSourceEnum.BATCHINPUT.getValue()))));
        //兼容扩展方法
        this.addFeeBilIdQfilter(feeIdFilter);

        // Each result row carries the fee bill's header fields together with one entry's fields,
        // ordered by modification time, oldest first.
        DynamicObjectCollection feeBills = QueryServiceHelper.query("cfm_feebill",
                "id,billno,org,feescheme,feetype,billstatus,paydate,currency,amountrate,payamt,feeacctbank,settlementtype,oppunittype,oppunit," +
                        "oppunittext,oppacctbank,oppbebank,sharetype,issettle,feesource,description,entry.id,entry.producttype," +
                        "entry.srcbillno,entry.srcbillid,entry.feedetailamt,entry.remark,entry.srcstatus,entry.excrate",
                new QFilter[]{feeIdFilter, dataIsoRateFilter},
                "modifytime asc");
        if (EmptyUtil.isEmpty(feeBills) || feeBills.size() == 0) {
            return;
        }
        // 创建表值设置器
        TableValueSetter vs = new TableValueSetter();
        // 创建分录表头
        addField(vs);
        // 采用table方式设值，加速表单数据加载速度
        for (DynamicObject feeBill : feeBills) {
            addRow(vs, feeBill);
        }
        // 填充 fee detail分录
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Rows are created inside beginInit/endInit. The changed flag read before filling is
        // written back through setDataChanged, so the batch fill leaves the change state as it
        // was.
        model.beginInit();
        // 记录填充前的状态
        boolean isDataChange = model.getDataChanged();
        model.batchCreateNewEntryRow("feedetail", vs);
        // 填充后需重置实体值change状态
        model.setDataChanged(isDataChange);
        model.endInit();
        // The grid is refreshed explicitly to show rows created during init.
        this.getView().updateView("feedetail");
    }

    /**
     * 为true时，借款单号取费用单分录的来源单据编号
     *
     * @param feeBill 费用单
     * @return boolean
     */
    public boolean isLoanOrCreditOrPresentFee(DynamicObject feeBill) {
        // The default false leaves the loanbillno column empty; subclasses return true to copy
        // entry.srcbillno into it.
        return false;
    }

    private String getFeeProductTypeNum(DynamicObject feeBill) {
        // The product type id is turned into text. A null id becomes "null", matches no enum id,
        // and yields "".
        String productTypeId = String.valueOf(feeBill.get("entry.producttype"));
        for (ProductTypeEnum productType : ProductTypeEnum.values()) {
            if (productTypeId.equals(productType.getId())) {
                return productType.getValue();
            }
        }
        return "";
    }

    /**
     * 收费标准F7选择弹窗
     */
    private void feeSchemeF7(BeforeF7SelectEvent evt) {
        DynamicObject feeOrg = (DynamicObject) this.getModel().getValue(this.getFeeOrgPropByView());
        DynamicObject currency = (DynamicObject) this.getModel().getValue(getBizBillCurrencyFieldProp().getLeft());
        ProductTypeEnum typeEnum = getProductTypeEnum();
        // Without a product type the F7 is cancelled with an error, since schemes are filtered by
        // trade type.
        if (EmptyUtil.isEmpty(typeEnum)) {
            //该业务单据对应的产品类型不存在。
            getView().showErrorNotification(ResManager.loadKDString("该业务单据对应的产品类型不存在。",
                    "AbstractBizBillFeeTabEdit_08", "tmc-fbp-formplugin"));
            evt.setCancel(true);
            return;
        }
        ListShowParameter sp = (ListShowParameter) evt.getFormShowParameter();
        if (EmptyUtil.isNoEmpty(feeOrg) && EmptyUtil.isNoEmpty(currency)) {
            QFilter qFilter = new QFilter("org", "=", feeOrg.getPkValue());
            // Offers only schemes of the fee org, the header currency and the trade type equal to
            // the product type id parsed as a Long.
            qFilter.and("currency", "=", currency.getPkValue()).and("tradetype", "=", Long.valueOf(typeEnum.getId()));
            sp.getListFilterParameter().getQFilters().add(qFilter);
        } else {
            //请先指定组织和币种。
            this.getView().showErrorNotification(ResManager.loadKDString("请先指定组织和币种。",
                    "AbstractBizBillFeeTabEdit_03", "tmc-fbp-formplugin"));
            evt.setCancel(true);
        }
    }

    public void addAccBankFilter(BeforeF7SelectEvent evt) {
        // 费用账户选择弹窗,过滤出当前组织下的正常账号
        DynamicObject feeOrg = (DynamicObject) this.getModel().getValue(this.getFeeOrgPropByView());
        // No fee org gives org id 0 to the account filter.
        long orgId = feeOrg == null ? 0 : Long.parseLong(feeOrg.getPkValue().toString());
        QFilter qFilter = TmcAccountHelper.getAccountBankFilterByOrg(orgId).and("acctstatus", "=", BankAcctStatusEnum.NORMAL.getValue());
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        // setFilter replaces any filter already set on the list, and keeps only NORMAL accounts of
        // the org.
        showParameter.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * @param evt BeforeF7SelectEvent 在此事件中设置条件按组织来过滤
     */
    private void acctBankF7Evt(BeforeF7SelectEvent evt) {
        int currRow = evt.getRow();
        DynamicObject currRowInfo = this.getModel().getEntryRowEntity("feedetail", currRow);
        // The row must have a fee currency before a fee account can be chosen.
        DynamicObject feeCurrency = currRowInfo.getDynamicObject("feecurrency");
        if (EmptyUtil.isEmpty(feeCurrency)) {
            evt.setCancel(true);
            //!@费用信息：费用币种不能为空。
            this.getView().showTipNotification(ResManager.loadKDString("费用信息中的币种不能为空。",
                    "AbstractBizBillFeeTabEdit_04", "tmc-fbp-formplugin"));
            return;
        }
        addAccBankFilter(evt);
    }

    /**
     * 根据收费标准中的值设置分录行的字段可编辑状态
     *
     * @param rowIndex 要设置的分录行索引，为null时处理所有行
     */
    private void setFeeEntryEnableByScheme(Integer rowIndex) {
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("feedetail");
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entry = entrys.get(i);
            // 需要单独处理的行
            if (null != rowIndex && rowIndex == i) {
                setRowEnable(rowIndex, entry);
                // null==rowIndex 处理所有行
            } else if (null == rowIndex) {
                setRowEnable(i, entry);
            }
        }
    }

    /**
     * 根据收费标准中的值设置分录行的字段可编辑状态
     *
     * @param i     要设置的分录行
     * @param entry 费用明细分录行
     */
    private void setRowEnable(int i, DynamicObject entry) {
        DynamicObject feeScheme = entry.getDynamicObject("feescheme");
        // With a scheme, feetype, feeissettle, feerate and feeamt are all disabled, because both
        // branches disable feerate and feeamt and differ only in argument order. Without a scheme
        // all four are enabled.
        if (EmptyUtil.isNoEmpty(feeScheme)) {
            this.getView().setEnable(false, i, "feetype", "feeissettle");
            String feeCalType = feeScheme.getString("feecaltype");
            if (FeeCalTypeEnum.ratio.getValue().equals(feeCalType)) {
                this.getView().setEnable(false, i, "feerate", "feeamt");
            } else {
                this.getView().setEnable(false, i, "feeamt", "feerate");
            }
        } else {
            this.getView().setEnable(true, i, "feetype", "feeamt", "feerate",
                    "feeissettle");
        }
    }

    /**
     * 有多标准时，业务单据需要重写(年计息基数)
     *
     * @param isShowErrorTip 是否提示错误
     * @return 年计息基数，默认为1
     */
    public BigDecimal getYrBasis(boolean isShowErrorTip) {
        // The base version always returns 1; subclasses with several standards return their own
        // value.
        return BigDecimal.ONE;
    }

    /**
     * 有多标准时，业务单据需要重写(期数)
     *
     * @param isShowErrorTip 是否提示错误
     * @return 期数，默认为1
     */
    public BigDecimal getTerm(boolean isShowErrorTip) {
        return BigDecimal.ONE;
    }

    /***
     * 添加过滤条件
     *
     * @param feeIdFilter
     */
    public void addFeeBilIdQfilter(QFilter feeIdFilter) {
        // The default hook only logs; subclasses receive the fee id filter before the fee bill
        // query runs.
        logger.info("addFeeBilIdQfilter()方法,子类没实现,不添加过滤条件,空实现");
    }

    /***
     * 带上基本信息
     *
     * @return String
     */
    public String getFiledNullTips(String tip) {
        //%1$s中的“%2$s”不能为空。
        return String.format(ResManager.loadKDString("%1$s中的“%2$s”不能为空。",
                "AbstractBizBillFeeTabEdit_05", "tmc-fbp-formplugin"), getBaseFlexName(), tip);
    }

    /**
     * 基本信息页签名称，子类可重写
     */
    public String getBaseFlexName() {
        //基本信息
        return ResManager.loadKDString("基本信息",
                "AbstractBizBillFeeTabEdit_17", "tmc-fbp-formplugin");
    }


    /**
     * @return 产品类型
     */
    private ProductTypeEnum getProductTypeEnum() {
        String formId = this.getView().getFormShowParameter().getFormId();
        ProductTypeEnum productEnum = ProductTypeEnum.getEnumByFormId(TmcBusinessBaseHelper.getBillFormId(formId));
        // An LC_APPLY form whose biztype is edit_card is treated as LC_CHANGE. This decides the
        // scheme trade-type filter and the product type given to new rows.
        if (ProductTypeEnum.LC_APPLY == productEnum && "edit_card".equals(this.getModel().getValue("biztype"))) {
            productEnum = ProductTypeEnum.LC_CHANGE;
        }
        return productEnum;
    }

    /**
     * 校验当前表单是否支持关联费用单据编号
     *
     * @return boolean
     */
    private boolean checkFormId() {
        String formId = TmcBusinessBaseHelper.getBillFormId(this.getView().getFormShowParameter().getFormId());
        // The form id is normalised through getBillFormId before the list lookup, so layout
        // variants of a listed bill also count.
        return FeeDetailEntryProp.FEENUMER_LIST.contains(formId);
    }

    /**
     * 根据组织，获取费用币种折算成主币种的汇率
     *
     * @param org     组织
     * @param headCur 主币种
     * @param feeCur  费用币种
     * @return 汇率
     */
    private BigDecimal getExcRate(DynamicObject org, DynamicObject headCur, DynamicObject feeCur) {
        // Identical currencies give 1 without a lookup.
        if (headCur.getPkValue().equals(feeCur.getPkValue())) {
            return BigDecimal.ONE;
        }
        // Exchange rates come from the org's exchange table. If none is set, a tip names the org
        // and 1 is used.
        Long exchangeTableId = TmcBusinessBaseHelper.getExchageTableId(org.getLong("id"));
        if (EmptyUtil.isEmpty(exchangeTableId)) {
            //%s:没有在出纳初始化里维护汇率表，请维护。
            this.getView().showTipNotification(ResManager.loadKDString("%s:没有在出纳初始化里维护汇率表，请维护。",
                    "AbstractBizBillFeeTabEdit_16", "tmc-fbp-formplugin", org.getString("name")));
            return BigDecimal.ONE;
        }
        // The rate converts the fee currency into the header currency, which is why newCalculate
        // multiplies the fee amount by it to reach the fee base currency.
        BigDecimal exchangeRate = BaseDataServiceHelper.getExchangeRate(exchangeTableId, feeCur.getLong("id"), headCur.getLong("id"), null);
        if (EmptyUtil.isNoEmpty(exchangeRate)) {
            return exchangeRate;
        }
        //%1$s：没有维护“%2$s”转换“%3$s”的汇率。
        this.getView().showTipNotification(String.format(ResManager.loadKDString("%1$s：没有维护“%2$s”转换“%3$s”的汇率。",
                "AbstractBizBillFeeTabEdit_11", "tmc-fbp-formplugin"), org.getString("name"), feeCur.getString("name"), headCur.getString("name")));
        // A missing rate shows a tip naming both currencies and falls back to 1 so the
        // calculations can still run.
        return BigDecimal.ONE;
    }

    /**
     * 构建分录表头
     *
     * @param vs 分录对象
     */
    @SdkDeprecated
    public void addField(TableValueSetter vs) {
        // These 21 fixed columns must follow the same order as the array in addRow. feenumber and
        // excrate follow only on fee-number forms, and freesharetype only when the entry has that
        // property.
        vs.addField("loanbillno");
        vs.addField("feeproducttype");
        vs.addField("feescheme");
        vs.addField("feetype");
        vs.addField("feepaydate");
        vs.addField("feecurrency");
        vs.addField("feeamt");
        vs.addField("feerate");
        vs.addField("feesettletype");
        vs.addField("feeacctbank");
        vs.addField("feeoppunittype");
        vs.addField("feeoppunit");
        vs.addField("feeoppunittext");
        vs.addField("feeoppacctbank");
        vs.addField("feeoppbebank");
        vs.addField("feeissettle");
        vs.addField("feesource");
        vs.addField("feeremark");
        vs.addField("feebillnum");
        vs.addField("feebillid");
        vs.addField("feebillentryid");
        // These two columns are filled by name in addRow, after the positional array.
        if (checkFormId()) {
            vs.addField("feenumber");
            vs.addField("excrate");
        }
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("feedetail");
        DynamicProperty property = entryEntity.getDynamicObjectType().getProperty("freesharetype");
        if (property != null) {
            vs.addField("freesharetype");
        }
    }

    /**
     * 添加分录行数据
     *
     * @param vs 分录对象
     */
    @SdkDeprecated
    public void addRow(TableValueSetter vs, DynamicObject feeBill) {
        // Values follow addField's order. The amount comes from entry.feedetailamt, the share this
        // bill claims, and feebillentryid is filled only on fee-number forms when the entry has a
        // source status.
        vs.addRow(new Object[]{
                isLoanOrCreditOrPresentFee(feeBill) ? feeBill.get("entry.srcbillno") : null,
                getFeeProductTypeNum(feeBill),
                feeBill.get("feescheme"),
                feeBill.get("feetype"),
                feeBill.get("paydate"),
                feeBill.get("currency"),
                feeBill.get("entry.feedetailamt"),
                feeBill.get("amountrate"),
                feeBill.get("settlementtype"),
                feeBill.get("feeacctbank"),
                feeBill.get("oppunittype"),
                feeBill.get("oppunit"),
                feeBill.get("oppunittext"),
                feeBill.get("oppacctbank"),
                feeBill.get("oppbebank"),
                feeBill.get("issettle"),
                feeBill.get("feesource"),
                feeBill.get("entry.remark"),
                feeBill.get("billno"),
                feeBill.get("id"),
                checkFormId() && EmptyUtil.isNoEmpty(feeBill.get("entry.srcstatus")) ? feeBill.get("entry.id") : null,
        });
        // 加上了单据编号合并的处理
        if (this.checkFormId()) {
            // 有来源状态或费用单已审核时填入费用单据编号
            vs.set("feenumber", EmptyUtil.isNoEmpty(feeBill.get("entry.srcstatus"))
                    || BillStatusEnum.AUDIT.getValue().equals(feeBill.get("billstatus"))
                    ? feeBill.get("billno") : null, vs.getCount() - 1);
            // vs.getCount() - 1 points at the row just added. The fee number is filled when the
            // entry has a source status or the fee bill is audited.
            vs.set("excrate", feeBill.getBigDecimal("entry.excrate"), vs.getCount() - 1);
        }
        // 存在分摊方式字段时，取费用单的分摊方式
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("feedetail");
        DynamicProperty property = entryEntity.getDynamicObjectType().getProperty("freesharetype");
        if (property != null) {
            // The share type is copied only when the entry defines freesharetype, matching the
            // column added in addField.
            vs.set("freesharetype", feeBill.get("sharetype"), vs.getCount() - 1);
        }
    }

    /***
     * 选择完费用单据编号后，重新设置其余字段
     * @param feeBill
     * @param indexRow
     */
    public void setFeeValueAfterSelectFeeNumber(DynamicObject feeBill, int indexRow) {
    }

    /**
     * 根据组织，过滤可关联的费用单
     *
     * @return 过滤条件
     */
    public QFilter getFeeNumberQFilter() {
        DynamicObject org = (DynamicObject) this.getModel().getValue(this.getFeeOrgPropByView());
        String billNo = (String) this.getModel().getValue("billno");
        // Without an org the filter compares org with null.
        QFilter qFilter = new QFilter("org", "=",
                EmptyUtil.isNoEmpty(org) ? org.getPkValue() : null);
        // 审核可关联
        qFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        // Only audited fee bills with a non-zero remaining amount are offered.
        qFilter.and("enpayamt", "!=", BigDecimal.ZERO);
        // 来源单据编号不是当前单据，或没有分录的费用单
        qFilter.and(new QFilter("entry.srcbillno", "!=", billNo).or("entry", "is null", null));
        return qFilter;
    }

    /**
     * 单据不同，组织属性不同
     *
     * @return 组织属性标识
     */
    public String getFeeOrgPropByView() {
        String formId = this.getView().getFormShowParameter().getFormId();
        // The two cim investment forms keep their fee org in creditorg; every other form uses org.
        if ("cim_invest_contract".equals(formId) || "cim_invest_loanbill".equals(formId)) {
            return "creditorg";
        }
        return "org";
    }
}
