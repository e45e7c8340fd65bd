/*
 * Drives a modal disclaimer confirmation form that is opened with the custom parameters opkey and
 * billid. When opkey equals the subclass sign operation, the main text comes from the newest
 * disclaimer config matching the bill entity, an optional param and the user's language. Otherwise
 * it comes from the disclaimer record already linked to the bill. The chosen record's id waits in
 * the page cache under "disclaimer" until a successful operation returns it to the parent form,
 * together with the operation key to run there.
 */
package kd.tmc.fbp.formplugin.common.disclaimer;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public abstract class AbstractDisclaimerConfirmPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Tips are set before the main text, and both steps read isSign, so the opkey custom
        // parameter must already be present when the form is created.
        initTipMsgInfo();
        setMainTextInfo();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Sign mode shows only the sign and cancel buttons, and acknowledge mode shows only the
        // acknowledge button, so the two sets are never visible together.
        boolean isSign = this.isSign();
        this.getView().setVisible(isSign, new String[]{"btnsign", "btncancel"});
        this.getView().setVisible(!isSign, new String[]{"btnack"});

        // In acknowledge mode the agree field's caption is replaced by a resource text saying the
        // user has read the risk notice above.
        if (!isSign) {
            FieldEdit fieldEdit = this.getControl("agree");
            fieldEdit.setCaption(new LocaleString(ResManager.loadKDString("我已知悉上述《风险告知》", "AbstractDisclaimerConfirmPlugin_0", "tmc-fbp-formplugin", new Object[0])));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        // With no operation result, nothing is returned to the parent.
        if (operationResult == null) {
            return;
        }
        if (operationResult.isSuccess()) {
            String opKey = args.getOperateKey();
            Map<String, Object> returnMap = new HashMap<>(16);
            // Only the key "sign" maps back to signOpKey(); any other successful operation, for
            // example "ack", returns knowOpKey().
            String returnOp = "sign".equals(opKey) ? this.signOpKey() : this.knowOpKey();
            returnMap.put("opkey", returnOp);
            // This reads the id stored by setMainTextInfoByConfig and then removes it, so the
            // cache entry does not outlive this return.
            String disclaimerId = this.getPageCache().get("disclaimer");
            returnMap.put("disclaimer", disclaimerId);
            this.getPageCache().remove("disclaimer");
            returnMap.put("opkey", returnOp);
            this.getView().returnDataToParent(returnMap);
        }
    }

    // 设置主文本信息
    private void setMainTextInfo() {
        if (this.isSign()) {
            // 从免责配置单拉取
            QFilter qFilter = new QFilter("billentity.number", "=", this.getEntityNumber());
            String param = this.getParam();
            if (param != null) {
                qFilter.and("param", "=", param);
            }
            // Only zh_CN gets its own config text, and every other language, for example zh_TW,
            // uses the en_US config.
            Lang language = RequestContext.get().getLang();
            if (Lang.zh_CN.equals(language)) {
                qFilter.and("language", "=", Lang.zh_CN.toString());
            } else {
                qFilter.and("language", "=", Lang.en_US.toString());
            }

            // The query loads id and maintext ordered by version descending, and the first value
            // of the map is the one shown.
            Map<Object, DynamicObject> configMap = TmcDataServiceHelper.loadFromCache("bd_disclaimer_config", "id,maintext", qFilter.toArray(), "version desc");
            if (!configMap.isEmpty()) {
                DynamicObject config = configMap.values().stream().findFirst().get();
                this.setMainTextInfoByConfig(config);
            }
            // With no matching config the agree field is disabled and no disclaimer id is cached;
            // a config with an empty main text leaves it disabled too.
            this.getView().setEnable(EmptyUtil.isNoEmpty(configMap) && EmptyUtil.isNoEmpty(this.getModel().getValue("maintext")),
                    new String[]{"agree"});
        } else {
            // 从单据已关联记录拉取
            DynamicObject bill = this.getBillInfo();
            // In acknowledge mode the bill's linked record is used, and getBillInfo aliases its
            // columns to id and maintext so one setter serves both sources.
            this.setMainTextInfoByConfig(bill);
        }
    }

    /**
     * 获取单据关联的免责记录内容
     */
    protected DynamicObject getBillInfo() {
        // billid comes from getBillId, which parses it as a long.
        QFilter filter = new QFilter("id", "=", this.getBillId());
        String selectProps = "disclaimer.id as id,disclaimer.maintext as maintext";
        // The sensitive-parameter change bill also selects changeparam, which callers of this
        // protected method can read.
        if ("bd_sensitiveparam_change".equals(this.getEntityNumber())) {
            selectProps += ",changeparam";
        }
        return QueryServiceHelper.queryOne(this.getEntityNumber(), selectProps, filter.toArray());
    }

    // 设置免责记录单的显示内容
    private void setMainTextInfoByConfig(DynamicObject config) {
        String mainText = config.getString("maintext");
        // The agree field is enabled only when the main text is not empty.
        this.getView().setEnable(EmptyUtil.isNoEmpty(mainText), new String[]{"agree"});
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "maintext", mainText);
        // The id is cached so that afterDoOperation can pass it back to the parent.
        this.getPageCache().put("disclaimer", config.getString("id"));
    }

    /**
     * 签署要获取当前激活的配置参数
     */
    protected String getParam() {
        // Returning null leaves the config query without a param filter, and subclasses override
        // this method to add one.
        return null;
    }

    // 初始化提示信息
    private void initTipMsgInfo() {
        // Sign mode shows the sign warning, and any other opkey shows the acknowledge warning.
        String warnTips = this.isSign() ? this.getSignWarnTips() : this.getKnowWarnTips();
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "warntips", warnTips);

        String shortTips = this.getShortTips();
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "shorttips", shortTips);
        // The short tips field is hidden when the subclass returns an empty value.
        this.getView().setVisible(EmptyUtil.isNoEmpty(shortTips), new String[]{"shorttips"});
    }

    // 获取入参中的opkey
    private String getOpKey() {
        return (String) this.getView().getFormShowParameter().getCustomParam("opkey");
    }

    // 获取入参中的单据标识
    private Long getBillId() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // A missing or non-numeric billid makes Long.parseLong throw NumberFormatException.
        return Long.parseLong((String) formShowParameter.getCustomParam("billid"));
    }

    // 是否是签署
    protected boolean isSign() {
        // Any opkey other than the sign key, including a missing one, means acknowledge mode.
        return this.signOpKey().equals(this.getOpKey());
    }

    // 业务单据的实体编码
    protected abstract String getEntityNumber();

    // 签署页面风险提示信息
    protected abstract String getSignWarnTips();

    // 已知悉页面风险提示信息
    protected abstract String getKnowWarnTips();

    // 免责告知简短提示信息
    protected abstract String getShortTips();

    // 签署的操作
    protected abstract String signOpKey();

    // 已知悉的操作
    protected abstract String knowOpKey();

}
