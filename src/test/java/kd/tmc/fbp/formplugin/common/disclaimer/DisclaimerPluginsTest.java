/*
 * Drives the three disclaimer plug-ins on demo_bill: Show opens a modal confirm form when a sign
 * or acknowledge operation fails with the disclaimer cancel marker, Confirm fills that form from
 * the matching config or the bill's record and returns the choice, and Tips writes warning text
 * onto the bill. Each case starts from four configs for demo_bill, two zh_CN versions, one en_US
 * and one tied to param P1, and a bill already linked to a disclaimer record. The sign case runs
 * the whole loop: the failure shows the form, signing returns the newest config id, and closing
 * the form reruns the operation with it.
 */
package kd.tmc.fbp.formplugin.common.disclaimer;

import static kd.tmc.fbp.TestHost.id;
import static kd.tmc.fbp.TestHost.open;
import static kd.tmc.fbp.TestHost.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.mvc.FormView;
import kd.tmc.fbp.TestHost;

class DisclaimerPluginsTest {

    /** The confirm form of the bill module that uses the disclaimer. */
    static class Confirm extends AbstractDisclaimerConfirmPlugin {
        /**
         * Non-final so a case can blank it and check that the short tip is hidden.
         */
        String shortTips = "请阅读";
        /**
         * Null unless a case sets it; configChoice tries P1, which has a config, and P2, which has
         * none.
         */
        String param;

        protected String getEntityNumber() { return "demo_bill"; }
        protected String getSignWarnTips() { return "签署风险"; }
        protected String getKnowWarnTips() { return "知悉风险"; }
        protected String getShortTips() { return shortTips; }
        protected String signOpKey() { return "signdisclaimer"; }
        protected String knowOpKey() { return "knowdisclaimer"; }
        @Override
        protected String getParam() { return param; }
    }

    static class Show extends AbstractDisclaimerShowFormPlugin {
        protected String getShowFormId() { return "demo_disclaimer"; }
        protected String signOpKey() { return "signdisclaimer"; }
        protected String knowOpKey() { return "knowdisclaimer"; }
    }

    static class Tips extends AbstractLoadDisclaimerEdit {
        String shortTips = "";

        protected String getWarnTips() { return "风险提示"; }
        protected String getShortTips() { return shortTips; }
    }

    private DynamicObject bill;
    private DynamicObject newest;

    @BeforeEach
    void declare() {
        TestHost.reset("bos_entityobject number:String",
                "bd_disclaimer_config billentity:bos_entityobject param:String language:String version:Integer maintext:String",
                "bd_disclaimer_record maintext:String",
                "demo_bill bill=billno disclaimer:bd_disclaimer_record warntips:String shorttips:String embedformap:panel",
                "demo_disclaimer warntips:String shorttips:String maintext:String agree:Boolean btnsign:button btncancel:button btnack:button");
        DynamicObject entity = save("bos_entityobject", "number", "demo_bill");
        save("bd_disclaimer_config", "billentity", id(entity), "language", "zh_CN", "version", 1, "maintext", "旧版");
        // Kept to compare against the id returned by signing: version 2 is expected over version 1
        // in the same language.
        newest = save("bd_disclaimer_config", "billentity", id(entity), "language", "zh_CN", "version", 2, "maintext", "新版");
        save("bd_disclaimer_config", "billentity", id(entity), "language", "en_US", "version", 1, "maintext", "English");
        // Version 0, yet the expected choice when the plug-in's param is P1.
        save("bd_disclaimer_config", "billentity", id(entity), "language", "zh_CN", "param", "P1", "version", 0, "maintext", "参数版");
        DynamicObject record = save("bd_disclaimer_record", "maintext", "已签署的告知");
        bill = save("demo_bill", "billno", "B-1", "disclaimer", id(record));
    }

    private FormView confirm(String opkey, Confirm plugin) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("demo_disclaimer");
        param.setParentFormId("demo_bill");
        param.setCustomParam("opkey", opkey);
        param.setCustomParam("billid", String.valueOf(bill.getPkValue()));
        return FormView.open(param, plugin);
    }

    @Test
    void signPromptConfirmAndRetry() {
        FormView billView = open("demo_bill", bill.getPkValue(), new Show());
        // The failure message carries the disclaimer cancel marker and this bill's id, which is
        // what makes Show prompt.
        billView.failNext("signdisclaimer", "beforeTransactionOpCancel#" + bill.getPkValue());
        billView.invokeOperation("signdisclaimer");
        FormShowParameter shown = billView.lastShown();
        assertEquals("demo_disclaimer", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        // The operation key and bill id travel as custom params, which the confirm form reads
        // back.
        assertEquals("signdisclaimer", shown.getCustomParam("opkey"));
        assertEquals(String.valueOf(bill.getPkValue()), shown.getCustomParam("billid"));

        FormView confirmView = FormView.open(shown, new Confirm());
        assertEquals("签署风险", confirmView.getModel().getValue("warntips"));
        assertEquals("新版", confirmView.getModel().getValue("maintext"));
        // The short tip is shown because it is non-empty, and agree is editable because a config
        // was found.
        assertTrue(confirmView.isVisible("shorttips") && confirmView.isEnabled("agree", 0));
        assertTrue(confirmView.isVisible("btnsign") && confirmView.isVisible("btncancel") && !confirmView.isVisible("btnack"));
        confirmView.invokeOperation("sign");
        // The returned map carries the operation key and the chosen config id as text.
        Map<?, ?> returned = (Map<?, ?>) confirmView.getReturnedData();
        assertEquals("signdisclaimer", returned.get("opkey"));
        assertEquals(String.valueOf(newest.getPkValue()), returned.get("disclaimer"));

        billView.closeForm(shown, returned);
        FormOperate retried = billView.operations.get(billView.operations.size() - 1);
        assertEquals("signdisclaimer", retried.getOperateKey());
        // The rerun carries the config id and isDoneConfirm set to true.
        assertEquals(String.valueOf(newest.getPkValue()), retried.getOption().getVariableValue("disclaimer"));
        assertEquals("true", retried.getOption().getVariableValue("isDoneConfirm"));
    }

    @Test
    void configChoiceByLanguageParamAndAbsence() {
        RequestContext.get().setLang(Lang.zh_TW);
        // No zh_TW config exists; the en_US text is expected.
        assertEquals("English", confirm("signdisclaimer", new Confirm()).getModel().getValue("maintext"));
        RequestContext.get().setLang(Lang.zh_CN);
        Confirm withParam = new Confirm();
        withParam.param = "P1";
        assertEquals("参数版", confirm("signdisclaimer", withParam).getModel().getValue("maintext"));
        withParam.param = "P2";
        FormView none = confirm("signdisclaimer", withParam);
        // With no matching config agree is disabled and signing returns no disclaimer id.
        assertFalse(none.isEnabled("agree", 0));
        none.invokeOperation("sign");
        assertNull(((Map<?, ?>) none.getReturnedData()).get("disclaimer"));
    }

    @Test
    void acknowledgeModeShowsTheBillsDisclaimer() {
        Confirm plugin = new Confirm();
        plugin.shortTips = "";
        FormView view = confirm("knowdisclaimer", plugin);
        assertEquals("知悉风险", view.getModel().getValue("warntips"));
        // Acknowledge mode shows the text stored on the bill's disclaimer record, not a config's.
        assertEquals("已签署的告知", view.getModel().getValue("maintext"));
        assertFalse(view.isVisible("shorttips"));
        assertTrue(view.isVisible("btnack") && !view.isVisible("btnsign"));
        assertEquals("我已知悉上述《风险告知》", ((FieldEdit) view.getControl("agree")).getCaption().getLocaleValue());
        view.invokeOperation("ack");
        assertEquals("knowdisclaimer", ((Map<?, ?>) view.getReturnedData()).get("opkey"));
    }

    @Test
    void promptOnlyForDisclaimerFailuresAndRetryOnlyWithData() {
        FormView billView = open("demo_bill", bill.getPkValue(), new Show());
        billView.failNext("signdisclaimer", "余额不足");
        billView.invokeOperation("signdisclaimer");
        billView.failNext("audit", "beforeTransactionOpCancel#1");
        billView.invokeOperation("audit");
        // Neither a sign failure without the marker nor an audit failure with it may open the
        // form.
        assertTrue(billView.shownForms.isEmpty());

        billView.failNext("knowdisclaimer", "beforeTransactionOpCancel#" + bill.getPkValue());
        billView.invokeOperation("knowdisclaimer");
        int ran = billView.operations.size();
        // Closing with no data or with an empty map must not rerun the operation.
        billView.closeForm(billView.lastShown(), null);
        assertEquals(ran, billView.operations.size());
        billView.closeForm(billView.lastShown(), new HashMap<>());
        assertEquals(ran, billView.operations.size());
    }

    @Test
    void tipsOnTheBillAfterBindAndSuccessfulStatusOperations() {
        Tips tips = new Tips();
        FormView view = open("demo_bill", bill.getPkValue(), tips);
        assertEquals("风险提示", view.getModel().getValue("warntips"));
        assertFalse(view.isVisible("shorttips"));
        // Filling the tips on bind must not mark the bill changed, and embedformap is refreshed
        // once.
        assertFalse(view.getModel().getDataChanged());
        assertEquals(1, view.updatedViews.stream().filter("embedformap"::equals).count());

        tips.shortTips = "请确认";
        view.failNext("audit", "失败");
        view.invokeOperation("audit");
        view.invokeOperation("save");
        // A failed audit and a save leave the tips as they were.
        assertFalse(view.isVisible("shorttips"));
        view.invokeOperation("submit");
        assertTrue(view.isVisible("shorttips"));
        assertEquals("请确认", view.getModel().getValue("shorttips"));
        // Only the successful submit reloaded the tips, refreshing embedformap a second time.
        assertEquals(2, view.updatedViews.stream().filter("embedformap"::equals).count());
    }
}
