/*
 * Checks the shared credit-limit plug-in through a demo_loan bill, with Credit using a
 * header-level limit and EntryCredit one limit field per loanentry row. Picking a limit builds a
 * CreditLimitUseBean for the picker from the bill's org, financial org, currency, amount and
 * ratio, and the picker's JSON result is written back into the limit, used-amount and
 * used-currency fields. Occupation rows in cfm_credituse are written by save or submit only when
 * the limit was set directly, and opening a bill reads the open usage back into the fields. Each
 * case starts from fresh data with one open limit, CL-1.
 */
package kd.tmc.fbp.formplugin.common;

import static kd.tmc.fbp.TestHost.id;
import static kd.tmc.fbp.TestHost.open;
import static kd.tmc.fbp.TestHost.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.FormView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.TestHost;
import kd.tmc.fbp.common.model.CreditLimitUseBean;

class AbstractCreditLimitEditPluginTest {

    /** A bill module's credit plug-in on a header-level credit limit. */
    static class Credit extends AbstractCreditLimitEditPlugin {
        /**
         * Keys and values match because demo_loan declares its fields under these same names.
         */
        protected Map<String, String> getBizPropertys() {
            Map<String, String> props = new HashMap<>();
            props.put("org", "org");
            props.put("finorg", "finorg");
            props.put("currency", "currency");
            props.put("amount", "amount");
            return props;
        }

        protected Long getCreditTypeId() { return 7L; }
        /**
         * A percentage: with amount 1000 the occupation saved is 800.
         */
        protected BigDecimal setCreditRatio() { return new BigDecimal("80"); }
        /**
         * Null once the amount is cleared, which makes the picker refuse with the missing-field
         * message.
         */
        protected BigDecimal getAmount() { return (BigDecimal) getModel().getValue("amount"); }
        @Override
        protected String getCreditUseAmtField() { return "useamt"; }
        @Override
        protected String getCreditUseCurrencyField() { return "usecurrency"; }
    }

    /** The same bill module mapping its credit field to an entry. */
    static class EntryCredit extends Credit {
        @Override
        protected Map<String, String> getCreditlimiFieldMap() { return Collections.singletonMap("ecreditlimit", "loanentry"); }
        @Override
        protected String getCreditUseAmtField() { return "eamt"; }
        @Override
        protected String getCreditUseCurrencyField() { return "ecurrency"; }
    }

    private DynamicObject org;
    private DynamicObject finorg;
    private DynamicObject cny;
    private DynamicObject usd;
    private DynamicObject limit;

    @BeforeEach
    void declare() {
        // demo_loan carries both a header limit and a per-row limit in loanentry, so Credit and
        // EntryCredit share one declaration.
        TestHost.reset("cfm_creditlimit number:String isclose:Boolean",
                "cfm_credituse creditlimit:cfm_creditlimit sourcebillid:Long sourcebillentryid:Long realamt:BigDecimal currency:bd_currency "
                        + "creditratio:BigDecimal creditrate:BigDecimal bizcurrency:bd_currency billstatus:String isrelease:Boolean",
                "demo_loan bill=billno org:bos_org finorg:bd_finorginfo currency:bd_currency amount:BigDecimal creditlimit:cfm_creditlimit "
                        + "useamt:BigDecimal usecurrency:bd_currency loanentry{ ecreditlimit:cfm_creditlimit eamt:BigDecimal ecurrency:bd_currency }");
        org = save("bos_org", "number", "O1");
        finorg = save("bd_finorginfo", "number", "BANK");
        cny = save("bd_currency", "number", "CNY");
        usd = save("bd_currency", "number", "USD");
        limit = save("cfm_creditlimit", "number", "CL-1", "isclose", false);
    }

    /**
     * Opens a new bill (null pk) and fills the header fields the bean is built from; amount is
     * given as text.
     */
    private FormView newBill(Credit plugin, String amount) {
        FormView view = open("demo_loan", null, plugin);
        IDataModel model = view.getModel();
        model.setValue("org", id(org));
        model.setValue("finorg", id(finorg));
        model.setValue("currency", id(cny));
        model.setValue("amount", amount);
        return view;
    }

    private static List<DynamicObject> uses() {
        return DataStore.loadAll("cfm_credituse", null);
    }

    @Test
    void pickingALimitWritesItBackWithoutOccupyingAgain() {
        FormView view = newBill(new Credit(), "1000");
        view.click("creditlimit");
        FormShowParameter picker = view.lastShown();
        CreditLimitUseBean bean = picker.getCustomParam("KEY_F7PARAM");
        long billId = (Long) view.getModel().getValue("id");
        // Opening the picker on a new bill must already have given it a non-zero id for the bean
        // to point at.
        assertTrue(billId != 0L);
        assertEquals(billId, bean.getPkId());
        assertEquals(billId, bean.getSourceBillEntryId());
        assertEquals(id(org), bean.getOrgId());
        assertEquals(id(finorg), bean.getFinOrgId());
        assertEquals(id(cny), bean.getCurrencyId());
        assertEquals(0, new BigDecimal("1000").compareTo(bean.getBizAmt()));
        // equals on BigDecimal also compares scale, so the ratio must arrive exactly as
        // setCreditRatio built it.
        assertEquals(new BigDecimal("80"), bean.getCreditRatio());
        // The callback's action id is the field key, which sends the picker's result back to this
        // field.
        assertEquals("creditlimit", picker.getCloseCallBack().getActionId());

        // exchangeAmt fills useamt, targetCurrencyId fills usecurrency and transScale is kept in
        // the page cache as creditrate.
        view.closeForm(picker, "{\"creditLimitId\":" + id(limit) + ",\"exchangeAmt\":140,\"targetCurrencyId\":" + id(usd)
                + ",\"realBizAmt\":1000,\"transScale\":0.14}");
        assertEquals(id(limit), ((DynamicObject) view.getModel().getValue("creditlimit")).getPkValue());
        assertEquals(0, new BigDecimal("140").compareTo((BigDecimal) view.getModel().getValue("useamt")));
        assertEquals(id(usd), ((DynamicObject) view.getModel().getValue("usecurrency")).getPkValue());
        assertEquals("0.14", view.getPageCache().get("creditrate"));
        view.invokeOperation("save");
        // A limit that came back from the picker is not occupied again on save.
        assertTrue(uses().isEmpty());

        view.getModel().setValue("creditlimit", null);
        // Clearing and setting the limit directly is what makes the next save write one
        // occupation.
        view.getModel().setValue("creditlimit", id(limit));
        view.invokeOperation("save");
        assertEquals(1, uses().size());
    }

    @Test
    void saveAndSubmitOccupyOnceWithTheirStatus() {
        FormView view = newBill(new Credit(), "1000");
        view.getModel().setValue("creditlimit", id(limit));
        view.invokeOperation("save");
        // Submitting after save must not add a second occupation row.
        view.invokeOperation("submit");
        assertEquals(1, uses().size());
        DynamicObject use = uses().get(0);
        assertEquals(view.getModel().getValue("id"), use.get("sourcebillid"));
        assertEquals(id(limit), use.getDynamicObject("creditlimit").getPkValue());
        assertEquals("A", use.getString("billstatus"));
        // 1000 × 80 / 100 = 800.
        assertEquals(0, new BigDecimal("800").compareTo(use.getBigDecimal("realamt")));
        assertFalse(use.getBoolean("isrelease"));

        FormView other = newBill(new Credit(), "1000");
        other.getModel().setValue("creditlimit", id(limit));
        // Submitted without a prior save, the occupation is expected in status C instead of A.
        other.invokeOperation("submit");
        assertEquals("C", uses().get(1).getString("billstatus"));
    }

    @Test
    void typingAndMissingFieldsRefuseThePicker() {
        FormView view = newBill(new Credit(), "1000");
        view.getModel().setValue("creditlimit", id(limit));
        // A typed-in lookup is refused: the message is shown, the value cleared and no picker
        // opened.
        view.f7("creditlimit", "getLookUpList");
        assertEquals("请打开列表选择。", view.messages.get(0));
        assertNull(view.getModel().getValue("creditlimit"));
        assertTrue(view.shownForms.isEmpty());

        view.getModel().setValue("amount", null);
        view.click("creditlimit");
        assertTrue(view.shownForms.isEmpty());
        assertEquals("请填写“amount”。", view.messages.get(1));
    }

    @Test
    void openingShowsOpenUsageOfTheHeaderOrEachRow() {
        // Each stored usage tests one filter: the first is on a closed limit, the second is
        // released, and only the third, whose entry id is the bill id, belongs to the header.
        DynamicObject bill = save("demo_loan", "creditlimit", id(limit));
        DynamicObject closed = save("cfm_creditlimit", "number", "CL-X", "isclose", true);
        save("cfm_credituse", "creditlimit", id(closed), "sourcebillid", id(bill), "sourcebillentryid", 1L, "realamt", "5");
        save("cfm_credituse", "creditlimit", id(limit), "sourcebillid", id(bill), "sourcebillentryid", 2L, "realamt", "6", "isrelease", true);
        save("cfm_credituse", "creditlimit", id(limit), "sourcebillid", id(bill), "sourcebillentryid", id(bill),
                "realamt", "800", "currency", id(usd));
        FormView view = open("demo_loan", bill.getPkValue(), new Credit());
        assertEquals(0, new BigDecimal("800").compareTo((BigDecimal) view.getModel().getValue("useamt")));
        assertEquals(id(usd), ((DynamicObject) view.getModel().getValue("usecurrency")).getPkValue());
        // Filling the fields on open must not mark the bill as changed.
        assertFalse(view.getModel().getDataChanged());

        DynamicObject entryBill = TestHost.save("demo_loan");
        entryBill.getDynamicObjectCollection("loanentry").addNew();
        entryBill.getDynamicObjectCollection("loanentry").addNew();
        SaveServiceHelper.save(new DynamicObject[]{entryBill});
        long row0 = entryBill.getDynamicObjectCollection("loanentry").get(0).getLong("id");
        long row1 = entryBill.getDynamicObjectCollection("loanentry").get(1).getLong("id");
        save("cfm_credituse", "creditlimit", id(limit), "sourcebillid", id(entryBill), "sourcebillentryid", row0, "realamt", "100", "billstatus", "A");
        // Row 0 has two open usages; the test expects 150, from the second one saved, the one in
        // status C.
        save("cfm_credituse", "creditlimit", id(limit), "sourcebillid", id(entryBill), "sourcebillentryid", row0, "realamt", "150", "billstatus", "C");
        // Row 1 also checks that the usage's currency reaches the row's currency field.
        save("cfm_credituse", "creditlimit", id(limit), "sourcebillid", id(entryBill), "sourcebillentryid", row1, "realamt", "200", "currency", id(cny));
        FormView entryView = open("demo_loan", entryBill.getPkValue(), new EntryCredit());
        assertEquals(0, new BigDecimal("150").compareTo((BigDecimal) entryView.getModel().getValue("eamt", 0)));
        assertEquals(0, new BigDecimal("200").compareTo((BigDecimal) entryView.getModel().getValue("eamt", 1)));
        assertEquals(id(cny), ((DynamicObject) entryView.getModel().getValue("ecurrency", 1)).getPkValue());
    }

    @Test
    void entryPickerFillsTheCurrentRow() {
        FormView view = newBill(new EntryCredit(), "300");
        IDataModel model = view.getModel();
        model.createNewEntryRow("loanentry");
        model.createNewEntryRow("loanentry");
        model.setEntryCurrentRowIndex("loanentry", 0);
        view.click("ecreditlimit");
        CreditLimitUseBean bean = view.lastShown().getCustomParam("KEY_F7PARAM");
        // The bean points at the current row, row 0, rather than at the bill.
        assertEquals(model.getEntryRowEntity("loanentry", 0).getPkValue(), bean.getSourceBillEntryId());
        // A result without realBizAmt or transScale is still written back.
        view.closeForm(view.lastShown(), "{\"creditLimitId\":" + id(limit) + ",\"exchangeAmt\":42,\"targetCurrencyId\":" + id(cny) + "}");
        assertEquals(id(limit), ((DynamicObject) model.getValue("ecreditlimit", 0)).getPkValue());
        assertEquals(0, new BigDecimal("42").compareTo((BigDecimal) model.getValue("eamt", 0)));
        // Only the current row is filled.
        assertNull(model.getValue("ecreditlimit", 1));
    }
}
