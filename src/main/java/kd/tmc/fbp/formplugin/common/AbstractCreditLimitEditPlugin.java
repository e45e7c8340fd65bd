/*
 * Lets a bill reference a revolving credit limit and records credit usage in cfm_credituse, with
 * subclasses supplying the field mapping, amount, ratio and type. registerListener hooks every
 * credit field. beforeF7Select forces list selection and hands the picker a CreditLimitUseBean.
 * closedCallBack writes back the chosen limit, amount and currency and marks the page cache. On
 * save or submit, beforeDoOperation occupies credit automatically only when nothing was picked
 * this way. afterBindData restores the cached rate and amount and the usage display fields. The
 * page-cache keys below are the state these handlers share.
 */
package kd.tmc.fbp.formplugin.common;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditFinTypeEnum;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.model.CreditLimitF7ResBean;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 授信调用编辑插件
 *
 */
public abstract class AbstractCreditLimitEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Key of the header-level credit limit field, and the only key in the default
     * getCreditlimiFieldMap.
     */
    protected final static String CREDITLIMIT = "creditlimit";
    /**
     * Page-cache key for the real business amount from the last picker result or from the loaded
     * usage record.
     */
    protected final static String CREDITAMT = "creditamt";
    /**
     * Page-cache key for the rate or scale; getCreditLimitUseInfo parses it back into realScale.
     */
    protected final static String CREDITRATE = "creditrate";
    /**
     * Page-cache marker set after a picker selection and removed when creditlimit becomes null;
     * while it is present, save and submit skip automatic occupation.
     */
    protected final static String CREDITCHOOSE = "CREDITCHOOSE";

    @Override
    public void registerListener(EventObject e) {
        // 循环授信注册F7选择监听
        for (String prop : this.getCreditlimiFieldMap().keySet()) {
            // Only controls found on the form get the listener, so the map may name fields missing
            // from a layout.
            BasedataEdit creditLimitEdit = (BasedataEdit) this.getControl(prop);
            if (EmptyUtil.isNoEmpty(creditLimitEdit)) {
                creditLimitEdit.addBeforeF7SelectListener(this);
            }
        }
    }

    /**
     * 保存/提交时自动占用授信
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        // Only save and submit trigger automatic occupation; other operations pass through
        // unchanged.
        if ("submit".equals(op.getOperateKey()) || "save".equals(op.getOperateKey())) {
            DynamicObject creditLimit = (DynamicObject) this.getModel().getValue(CREDITLIMIT);
            // Runs only when a limit is set and no picker selection is marked in the page cache.
            if (EmptyUtil.isNoEmpty(creditLimit) && getPageCache().get(CREDITCHOOSE) == null) {
                // A new bill gets its id before the existence check, so the check and the usage
                // record use the same sourcebillid.
                if (EmptyUtil.isEmpty(this.getModel().getValue("id"))) {
                    this.getModel().setValue("id", DBServiceHelper.genGlobalLongId());
                }
                QFilter filter = new QFilter("creditlimit", "=", creditLimit.getPkValue());
                filter.and(new QFilter("sourcebillid", "=", this.getModel().getValue("id")));
                boolean isExist = TmcDataServiceHelper.exists("cfm_credituse", filter.toArray());
                // Occupies when no usage exists yet for this limit and bill, or on every save or
                // submit when the subclass asks to recreate.
                if (!isExist || isSubmitReCreate()) {
                    CreditLimitUseBean useBean = this.getCreditLimitUseInfo("creditlimit");
                    // The operation key overrides isPreOccupy: save records a pre-occupation and
                    // submit records a full one.
                    useBean.setPreOccupy("save".equals(op.getOperateKey()));
                    useBean.setCreditLimitNo(creditLimit.getString("number"));
                    CreditLimitServiceHelper.autoUseCreditLimit(useBean);
                }
            }
        }
    }

    /**
     * 循环授信F7选择返回回写
     *
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // The action id is the property name that creditLimitF7Evt passed to the CloseCallBack, so
        // only credit-picker callbacks match.
        String prop = e.getActionId();
        if (this.getCreditlimiFieldMap().containsKey(prop)) {
            Object returnData = e.getReturnData();
            // The picker returns a JSON string of CreditLimitF7ResBean; any other return value,
            // including null, is ignored and the cache is left unchanged.
            if (returnData instanceof String) {
                CreditLimitF7ResBean res = SerializationUtils.fromJsonString((String) returnData, CreditLimitF7ResBean.class);
                String entry = this.getCreditlimiFieldMap().get(prop);
                if (EmptyUtil.isNoEmpty(entry)) {
                    // For an entry-level field, the limit, amount and currency go to the row that
                    // is current in the mapped entry.
                    int currIdx = this.getModel().getEntryCurrentRowIndex(entry);
                    TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), prop, null, currIdx);
                    TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), prop, res.getCreditLimitId(), currIdx);
                    // Amount and currency are written only when the subclass names those fields.
                    Optional.ofNullable(getCreditUseAmtField()).ifPresent(amtField ->
                            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), amtField, res.getExchangeAmt(), currIdx));
                    Optional.ofNullable(getCreditUseCurrencyField()).ifPresent(currencyField ->
                            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), currencyField, res.getTargetCurrencyId(), currIdx));
                } else {
                    TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), prop, null);
                    TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), prop, res.getCreditLimitId());
                    Optional.ofNullable(getCreditUseAmtField()).ifPresent(amtField -> TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), amtField, res.getExchangeAmt()));
                    Optional.ofNullable(getCreditUseCurrencyField()).ifPresent(currencyField ->  TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), currencyField, res.getTargetCurrencyId()));
                }
                // Stored as strings; a later getCreditLimitUseInfo parses CREDITRATE back with new
                // BigDecimal.
                getPageCache().put(CREDITAMT, String.valueOf(res.getRealBizAmt()));
                getPageCache().put(CREDITRATE, String.valueOf(res.getTransScale()));
                // Marks the selection so beforeDoOperation will not occupy credit a second time.
                getPageCache().put(CREDITCHOOSE, CREDITCHOOSE);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        switch (key) {
            case CREDITLIMIT:
                Object creditLimit = this.getModel().getValue(CREDITLIMIT);
                // Clearing the limit removes the marker, so a limit set again by other means is
                // occupied automatically on save or submit.
                if (creditLimit == null) {
                    getPageCache().remove(CREDITCHOOSE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 授信F7选择前处理
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (this.getCreditlimiFieldMap().containsKey(key)) {
            String sourceMethod = evt.getSourceMethod();
            // Typing a number or using the lookup list would skip the picker and its parameters,
            // so these are cancelled, the user is told to open the list, and the field is cleared.
            if ("getLookUpList".equals(sourceMethod) || "setItemByNumber".equals(sourceMethod)) {
                this.getView().showTipNotification(ResManager.loadKDString("请打开列表选择。", "AbstractCreditLimitEditPlugin_0", "tmc-fbp-formplugin", new Object[0]));
                evt.setCancel(true);
                this.getModel().setValue(key, null);
                return;
            }
            creditLimitF7Evt(evt);
        }
    }

    /**
     * F7选择
     *
     * @param evt 事件
     */
    protected void creditLimitF7Evt(BeforeF7SelectEvent evt) {
        String prop = evt.getProperty().getName();
        // The picker is cancelled unless the mapped org, finance org, currency and amount fields
        // are filled.
        if (!checkCreditlimitParams()) {
            evt.setCancel(true);
            return;
        }
        CreditLimitUseBean creditLimitUse = getCreditLimitUseInfo(prop);
        FormShowParameter sp = evt.getFormShowParameter();
        // The bean is passed to the picker as KEY_F7PARAM. The callback id is the property name,
        // which lets closedCallBack find the field.
        sp.setCustomParam("KEY_F7PARAM", creditLimitUse);
        sp.setCloseCallBack(new CloseCallBack(this, prop));
    }

    /**
     * 获取循环授信所需要数据
     *
     * @return CreditLimitUseBean
     */
    protected CreditLimitUseBean getCreditLimitUseInfo(String fieldF7) {
        // An unsaved bill gets a generated id, written back to the model so pkId and any later
        // usage record share it.
        Long id = (Long) this.getModel().getValue("id");
        if (id == null || id.equals(0L)) {
            id = DB.genLongId(this.getModel().getDataEntityType().getName());
            this.getModel().setValue("id", id);
        }
        CreditLimitUseBean useBean = new CreditLimitUseBean();
        useBean.setPkId(id);
        // Defaults to the model's entity name, but a non-null getEntityName from a subclass
        // replaces it.
        useBean.setEntityName(this.getModel().getDataEntityType().getName());
        useBean.setCreditFinType(creditType());
        if (this.getEntityName() != null) {
            useBean.setEntityName(this.getEntityName());
        }
        // The org field may hold a base-data object or a plain id; a plain id is parsed from its
        // string form, and an empty org becomes 0.
        Object orgObj = getValueFromPropertys("org", fieldF7);
        if(orgObj instanceof DynamicObject){
            useBean.setOrgId(((DynamicObject) orgObj).getLong("id"));
        }else{
            useBean.setOrgId(orgObj != null ? Long.parseLong(String.valueOf(orgObj)) : 0L);
        }
        // The declared type of the finance org property decides how the id is read: a Long field
        // is used as it is, and a reference yields its primary key, or 0 when empty.
        IDataEntityProperty finorgProp = this.getModel().getProperty(getBizPropertys().get("finorg"));
        if ("Long".equals(finorgProp.getPropertyType().getSimpleName())) {
            useBean.setFinOrgId((Long) getValueFromPropertys("finorg", fieldF7));
        } else {
            DynamicObject finorg = (DynamicObject) getValueFromPropertys("finorg", fieldF7);
            useBean.setFinOrgId(finorg != null ? (Long) finorg.getPkValue() : 0L);
        }
        DynamicObject currency = (DynamicObject) getValueFromPropertys("currency", fieldF7);
        // An empty currency becomes 0.
        useBean.setCurrencyId(currency != null ? (Long) currency.getPkValue() : 0L);
        useBean.setCreditTypeId(this.getCreditTypeId());
        useBean.setCreditVariety(this.getCreditVariety());
        useBean.setPreOccupy(this.isPreOccupy());
        useBean.setSourceBillId(this.getSourceBillId());
        useBean.setSourceType(this.getSourceType());
        // This is the bill id for a header-level field, or the current row's id for an entry-level
        // one.
        useBean.setSourceBillEntryId(this.getSourceBillEntryId(fieldF7, id));
        useBean.setStartDate((Date) getValueFromPropertys("startDate", fieldF7));
        useBean.setEndDate((Date) getValueFromPropertys("endDate", fieldF7));
        // getAmount is used for both the maximum and the business amount.
        useBean.setMaxAmt(getAmount());
        useBean.setCreditRatio(setCreditRatio());
        useBean.setBizAmt(this.getAmount());
        // Reuses the rate from an earlier selection or loaded usage; before either exists,
        // realScale stays unset.
        if (getPageCache().getAll().containsKey(CREDITRATE)) {
            useBean.setRealScale(new BigDecimal(getPageCache().get(CREDITRATE)));
        }

        // Reads the currently chosen limit from the header or the current row; it is null until a
        // limit is chosen.
        String entry = this.getCreditlimiFieldMap().get(fieldF7);
        DynamicObject creditLimit = null;
        if (EmptyUtil.isNoEmpty(entry)) {
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(entry);
            creditLimit = (DynamicObject) this.getModel().getValue(fieldF7, entryCurrentRowIndex);
        } else {
            creditLimit = (DynamicObject) this.getModel().getValue(fieldF7);
        }
        useBean.setCreditLimitId(creditLimit != null ? creditLimit.getLong("id") : null);
        return useBean;
    }

    /**
     * Resolves a logical key such as "org" to the bill field named in getBizPropertys and returns
     * null when it is unmapped. The value comes from the current row only when the credit field is
     * entry-level and the mapped field is listed in getEntryFields. Otherwise it comes from the
     * header. Example: with a credit field mapped to an entry, and currency mapped to a field in
     * getEntryFields, the current row's currency is returned.
     */
    private Object getValueFromPropertys(String prop, String fieldF7) {
        String entry = this.getCreditlimiFieldMap().get(fieldF7);
        String bizProp = this.getBizPropertys().get(prop);
        if (EmptyUtil.isEmpty(bizProp)) {
            return null;
        }
        if (EmptyUtil.isNoEmpty(entry) && getEntryFields().contains(bizProp)) {
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(entry);
            return this.getModel().getValue(bizProp, entryCurrentRowIndex);
        }
        return this.getModel().getValue(bizProp);
    }

    /**
     * 给循环授信使用金额/币别赋值
     */
    protected void setCreditUseFields() {
        // Without an amount field there is nothing to display.
        if (EmptyUtil.isEmpty(getCreditUseAmtField())) {
            return;
        }
        Long id = (Long) this.getModel().getValue("id");
        if (EmptyUtil.isEmpty(id)) {
            return;
        }
        // Reads open usage for this bill id first: records not released and whose limit is not
        // closed.
        DynamicObjectCollection creditUses = loadCreditUse(id);
        if (creditUses == null || creditUses.size() == 0) {
            // 根据单据id查不到时，根据循环授信本币单的id查询
            creditUses = loadCreditUse(getCreditUseSrcBillId());
        }
        if (creditUses == null || creditUses.size() == 0) {
            return;
        }
        // The first record decides the level. If its sourcebillentryid equals the bill id, the
        // usage is header-level. Otherwise all records are treated as entry-level and matched to
        // rows.
        DynamicObject creditUse = creditUses.get(0);
        if (id.equals(creditUse.getLong("sourcebillentryid"))) {
            // 单据级
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), getCreditUseAmtField(), creditUse.getBigDecimal("realamt"));
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), getCreditUseCurrencyField(), creditUse.get("currency"));
        } else {
            // 分录级
            entryCreditUse(creditUses);
        }
    }

    private void entryCreditUse(DynamicObjectCollection creditUses) {
        Map<String, String> creditEntryMap = this.getCreditlimiFieldMap();
        if (creditEntryMap == null || creditEntryMap.isEmpty()) {
            return;
        }
        // Keyed by sourcebillentryid. When one entry has several records, an audited one wins over
        // one that is not; if both or neither are audited, the first is kept. Example: a saved
        // record then an audited record for the same entry keeps the audited one.
        Map<Long, DynamicObject> entryIdUseMap = creditUses.stream().collect(Collectors.toMap(cr -> cr.getLong("sourcebillentryid"),
                cr -> cr, (v1, v2) -> {
            // 同一分录多条占用时，优先取审核状态的占用
            boolean v1IsAudited = BillStatusEnum.AUDIT.getValue().equals(v1.getString("billstatus"));
            boolean v2IsAudited = BillStatusEnum.AUDIT.getValue().equals(v2.getString("billstatus"));
            if (v2IsAudited && !v1IsAudited) {
                return v2;
            } else if (v1IsAudited && !v2IsAudited) {
                return v1;
            }
            return v1;
        }));
        // 遍历循环授信分录
        for (Map.Entry<String, String> mapEntry : creditEntryMap.entrySet()) {
            // Mappings with an empty entry name are header-level and are skipped here.
            String entryName = mapEntry.getValue();
            if (EmptyUtil.isEmpty(entryName)) {
                continue;
            }
            DynamicObjectCollection creditEntry = this.getModel().getEntryEntity(entryName);
            int rowCount = creditEntry.size();
            for (int i = 0; i < rowCount; i++) {
                DynamicObject row = creditEntry.get(i);
                // Rows are matched by their id, and row index i is where amount and currency are
                // written.
                DynamicObject creditEntryUse = entryIdUseMap.get(row.getLong("id"));
                if (!EmptyUtil.isEmpty(creditEntryUse)) {
                    TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), getCreditUseAmtField(), creditEntryUse.getBigDecimal("realamt"), i);
                    TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), getCreditUseCurrencyField(), creditEntryUse.get("currency"), i);
                }
            }
        }
    }

    private boolean isEntry(String fieldF7) {
        String entry = this.getCreditlimiFieldMap().get(fieldF7);
        return EmptyUtil.isNoEmpty(entry);
    }

    protected Long getSourceBillEntryId(String fieldF7, Long id) {
        if (this.isEntry(fieldF7)) {
            String entry = this.getCreditlimiFieldMap().get(fieldF7);
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(entry);
            DynamicObject rowEntity = this.getModel().getEntryRowEntity(entry, entryCurrentRowIndex);
            // An unsaved row has no primary key, so an id is generated and set on the row; the
            // usage entry id and the row id then match when entryCreditUse looks rows up later.
            if (EmptyUtil.isEmpty(rowEntity.getPkValue())) {
                // 分录id为空时生成新的分录id
                id = DB.genLongId(this.getModel().getDataEntityType().getName());
                rowEntity.set("id", id);
                return id;
            }
            return rowEntity.getLong("id");
        }
        return id;
    }

    /**
     * 获取生成分录与业务主键等字段的对应关系
     *
     * @return 字段映射关系
     */
    protected abstract Map<String, String> getBizPropertys();

    /**
     * 获取循环授信类型Id
     *
     * @return 类型Id
     */
    protected abstract Long getCreditTypeId();

    /**
     * 获取根业务单据id
     *
     * @return 单据id
     */
    protected Long getSourceBillId() {
        // The default null means no root bill id is sent with the usage.
        return null;
    }

    /**
     * 获取根业务类型
     *
     * @return 单据类型
     */
    protected String getSourceType() {
        return null;
    }

    /**
     * 获取品种类型
     *
     * @return 品种类型
     */
    protected String getCreditVariety() {
        return null;
    }

    /**
     * 获取授信预占比例
     *
     * @return 比例
     */
    protected abstract BigDecimal setCreditRatio();

    /**
     * 根业务单金额
     *
     * @return 金额
     */
    protected abstract BigDecimal getAmount();

    /**
     * 是否预占
     *
     * @return true/false
     */
    public boolean isPreOccupy() {
        // Feeds the picker bean only; beforeDoOperation replaces this with a value taken from the
        // operation key.
        return false;
    }

    /**
     * 是否提交时重新生成分录占用
     *
     * @return true/false
     */
    public boolean isSubmitReCreate() {
        // When overridden to true, usage is regenerated on every save or submit even if one
        // already exists.
        return false;
    }

    /**
     * 检查引用循环授信的必录字段
     *
     * @return true/false
     */
    public boolean checkCreditlimitParams() {
        // Checks the four bill fields mapped from org, finorg, currency and amount in
        // getBizPropertys.
        return TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), false,
                new String[]{getBizPropertys().get("org"), getBizPropertys().get("finorg"),
                        getBizPropertys().get("currency"), getBizPropertys().get("amount")});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The dirty flag is saved and restored, so values written while loading do not make an
        // unchanged bill look modified.
        boolean isDataChange = this.getModel().getDataChanged();
        initCreditLimitData();
        setCreditUseFields();
        this.getModel().setDataChanged(isDataChange);

    }

    /**
     * 初始化循环授信的信息
     */
    protected void initCreditLimitData() {
        DynamicObject creditLimit = (DynamicObject) this.getModel().getValue(CREDITLIMIT);

        // getCreditUseSrcBillId defaults to null, so nothing is loaded unless a subclass provides
        // a source bill id.
        Long letterCreditId = getCreditUseSrcBillId();
        if (EmptyUtil.isNoEmpty(creditLimit) && EmptyUtil.isNoEmpty(letterCreditId)) {
            QFilter filter = new QFilter("sourcebillid", "=", letterCreditId);
            // A single usage record found by source bill id fills the cached amount and rate.
            DynamicObject creditUseBill = TmcDataServiceHelper.loadSingle("cfm_credituse",
                    "creditrate,realamt,bizcurrency", filter.toArray());
            if (EmptyUtil.isNoEmpty(creditUseBill)) {
                BigDecimal creditRate = creditUseBill.getBigDecimal("creditrate");
                BigDecimal creditAmt = creditUseBill.getBigDecimal("realamt");
                getPageCache().put(CREDITAMT, String.valueOf(creditAmt));
                getPageCache().put(CREDITRATE, String.valueOf(creditRate));
            }
        }
    }

    /**
     * 子单实体名称
     *
     * @return 实体名
     */
    protected String getEntityName() {
        return null;
    }

    /**
     * 获取循环授信与分录（一个授信）的对应的关系，单个时则为<creditlimit, "">
     *
     * @return 对应关系
     */
    protected Map<String, String> getCreditlimiFieldMap() {
        // An empty entry name marks a header-level field; overrides map each credit field key to
        // the name of the entry that holds it.
        Map<String, String> fieldMap = new HashMap<>(1);
        fieldMap.put(CREDITLIMIT, "");
        return fieldMap;
    }

    /**
     * 获取在业务实体上的分录字段
     *
     * @return 分录字段集合
     */
    protected Set<String> getEntryFields() {
        // Empty by default, so getValueFromPropertys always reads from the header.
        return new HashSet<>();
    }

    /**
     * 所属法人
     *
     * @return 法人类型
     */
    protected String creditType() {
        // Defaults to the financial-organisation credit type.
        return CreditFinTypeEnum.FINORG.getValue();
    }

    /**
     * 使用金额字段
     *
     * @return 字段名称
     */
    protected String getCreditUseAmtField() {
        return null;
    }

    /**
     * 使用币别字段
     *
     * @return 使用币别字段
     */
    protected String getCreditUseCurrencyField() {
        return null;
    }

    /**
     * 循环授信本币单id
     *
     * @return 循环授信本币id字段
     */
    protected Long getCreditUseSrcBillId() {
        return null;
    }

    /**
     * 根据本币单或根业务单id来查询循环授信占用信息
     *
     * @param sourceBillId 根业务单/本币单id
     * @return 循环授信占用信息
     */
    private DynamicObjectCollection loadCreditUse(Long sourceBillId) {
        // An empty id returns null, which callers treat as no records.
        if (EmptyUtil.isEmpty(sourceBillId)) {
            return null;
        }
        // Keeps only usage that is not released and whose credit limit is not closed.
        QFilter qFilter = new QFilter("sourcebillid", "=", sourceBillId)
                .and(new QFilter("isrelease", "=", "0"))
                .and(new QFilter("creditlimit.isclose", "=", "0"));
        return QueryServiceHelper.query("cfm_credituse",
                "sourcebillentryid, currency, realamt,billstatus", new QFilter[] {qFilter});
    }
}
