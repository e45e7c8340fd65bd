/*
 * Exercises two surety entry plug-ins on forms opened through TestHost: Repay, which deducts a
 * debt bill's own sureties, and SuretyBizEntryPlugin, which rebuilds and picks surety rows on
 * business bills. Before each test, declare declares the entities and saves the shared reference
 * records. Each test then saves surety bills through the surety helper and opens a form with a new
 * plug-in. It drives the model and view as a user would, and checks the rows, enabled cells,
 * visibility, messages and the forms that are shown.
 */
package kd.tmc.fbp.formplugin.common.surety;

import static kd.tmc.fbp.TestHost.id;
import static kd.tmc.fbp.TestHost.open;
import static kd.tmc.fbp.TestHost.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.TestHost;

class SuretyPluginsTest {

    /** A debt bill module's surety deduction: the bill itself is the debt bill. */
    static class Repay extends AbstractSuretyRepayEntryEdit {
        /**
         * Names the debt bill's currency field, which the plug-in compares with each surety's
         * currency before it allows deduction, as the mismatch case in the second test shows.
         */
        protected String getDebitCurrencyProp() { return "currency"; }
        /**
         * Uses the open bill's own data entity as the debt bill, so the sureties found are those
         * whose entry rows link to this bill's id.
         */
        protected DynamicObject getDebitBill() { return getModel().getDataEntity(); }
    }

    /**
     * Declares the entry_surety entry and its typed fields in the syntax passed to TestHost.reset;
     * the leading space lets it be appended to another entity's declaration.
     */
    private static final String SURETIES = " entry_surety{ suretybill:fbd_suretybill suretyrepayamt:BigDecimal suretyinvestorgtype:combo"
            + " suretyfinorg:bd_finorginfo suretyfinorgother:String suretyaccount:bd_accountbanks suretycurrency:bd_currency"
            + " suretyamount:BigDecimal suretysurplusamount:BigDecimal suretyintdate:Date suretyterm:String suretyexpiredate:Date suretysource:combo }";

    /**
     * Reference records used by the tests; declare saves them again before each test, after the
     * reset.
     */
    private DynamicObject org;
    private DynamicObject cny;
    private DynamicObject usd;
    private DynamicObject plain;
    private DynamicObject bank;

    @BeforeEach
    void declare() {
        // demo_biz, cdm_payablebill and lc_lettercredit all get the same fields, so
        // SuretyBizEntryPlugin can be opened on each form id; cfm_creditlimit carries only the
        // surety entry.
        String biz = " bill=billno org:bos_org currency:bd_currency suretycur:bd_currency suretymoney:BigDecimal sourcebillid:Long"
                + " issuretyrepay:Boolean advconap_surety:panel guarantee:String promisrate:BigDecimal" + SURETIES;
        // The surety bill has an entry of debt-bill links and an entry of credit-limit links,
        // which the plug-ins search from the bill being edited.
        TestHost.reset("bd_finorginfo number:String name:String", "fbd_investvarieties number:String islimitsurety:Boolean",
                "fbd_suretybill bill=billno org:bos_org billstatus:String currency:bd_currency amount:BigDecimal surplusamount:BigDecimal"
                        + " investorgtype:String finorginfo:bd_finorginfo finorgother:String settleaccount:bd_accountbanks intdate:Date"
                        + " term:String expiredate:Date investvarieties:fbd_investvarieties entry{ debtbillid:Long suretysource:String }"
                        + " entry_credit{ creditbillid:cfm_creditlimit creditsource:String }",
                "cfm_creditlimit number:String isclose:Boolean" + SURETIES,
                "demo_biz" + biz, "cdm_payablebill" + biz, "lc_lettercredit" + biz, "cdm_payablebill_ap_manual entryentity{ note:String }");
        org = save("bos_org", "number", "O1");
        cny = save("bd_currency", "number", "CNY");
        usd = save("bd_currency", "number", "USD");
        plain = save("fbd_investvarieties", "number", "V0", "islimitsurety", false);
        // The institution's name is later copied into suretyfinorgother, as
        // datesTermsAndDependentFields checks.
        bank = save("bd_finorginfo", "number", "BK", "name", "甲银行");
    }

    /**
     * Saves a surety bill of amount 1000 with the given status and surplus, tied to the shared
     * bank and a variety with no surety limit.
     */
    private DynamicObject surety(String billNo, String status, DynamicObject currency, String surplus, Object debtBillId, String source) {
        DynamicObject s = TestHost.save("fbd_suretybill", "billno", billNo, "org", id(org), "billstatus", status, "currency", id(currency),
                "amount", "1000", "surplusamount", surplus, "investorgtype", "bd_finorginfo", "finorginfo", id(bank), "finorgother", "甲银行",
                "term", "1y", "intdate", date(2026, 1, 1), "expiredate", date(2027, 1, 1), "investvarieties", id(plain));
        // A null id leaves the surety unlinked, so it can only reach a bill by being picked.
        // Otherwise one link row with the given source is added and the bill is saved again to
        // store it.
        if (debtBillId != null) {
            DynamicObject link = s.getDynamicObjectCollection("entry").addNew();
            link.set("debtbillid", debtBillId);
            link.set("suretysource", source);
        }
        SaveServiceHelper.save(new DynamicObject[]{s});
        return s;
    }

    /**
     * The month is one-based here and converted to the calendar's zero-based month, so date(2026,
     * 1, 15) is 15 January 2026 at local midnight.
     */
    private static Date date(int y, int m, int d) {
        return new GregorianCalendar(y, m - 1, d).getTime();
    }

    /**
     * Lists the surety bill numbers of the rows in order, with null for a row that has no surety,
     * so a whole entry can be compared at once.
     */
    private static List<String> bills(IDataModel m) {
        return m.getEntryEntity("entry_surety").stream().map(r -> r.getDynamicObject("suretybill") == null ? null
                : r.getDynamicObject("suretybill").getString("billno")).collect(Collectors.toList());
    }

    /**
     * Callers compare the result with compareTo, so values that differ only in scale, such as 500
     * and 500.00, still match.
     */
    private static BigDecimal dec(IDataModel m, String field, int row) {
        return (BigDecimal) m.getValue(field, row);
    }

    @Test
    void debtBillDeductsFromItsAuditedSureties() {
        DynamicObject debt = TestHost.save("demo_biz", "currency", id(cny));
        // S1 and S2 have status C and S3 has status A, and only S1 and S2 come back as rows.
        DynamicObject s1 = surety("S1", "C", cny, "800", id(debt), "hand");
        surety("S2", "C", cny, "300", id(debt), "hand");
        surety("S3", "A", cny, "900", id(debt), "hand");
        // A stored deduction of 500 on S1 is kept on load, while S2, which has no stored row, is
        // filled with its whole surplus of 300.
        DynamicObject kept = debt.getDynamicObjectCollection("entry_surety").addNew();
        kept.set("suretybill", s1);
        kept.set("suretyrepayamt", "500");
        SaveServiceHelper.save(new DynamicObject[]{debt});

        FormView view = open("demo_biz", debt.getPkValue(), new Repay());
        IDataModel m = view.getModel();
        assertEquals(Arrays.asList("S1", "S2"), bills(m));
        assertEquals(0, new BigDecimal("500").compareTo(dec(m, "suretyrepayamt", 0)));
        assertEquals(0, new BigDecimal("300").compareTo(dec(m, "suretyrepayamt", 1)));
        // The surety and surplus cells are locked, and the repay amount stays editable.
        assertFalse(view.isEnabled("suretybill", 0) || view.isEnabled("suretysurplusamount", 1));
        assertTrue(view.isEnabled("suretyrepayamt", 0));
        assertTrue(view.isVisible("issuretyrepay"));
        assertFalse(view.isVisible("advconap_surety"));
        // Loading the rows must not mark the model as changed.
        assertFalse(m.getDataChanged());

        // Turning deduction on shows the panel; with two sureties the repay amount is not
        // mandatory, unlike the one-surety case in the next test.
        m.setValue("issuretyrepay", true);
        assertTrue(view.isVisible("advconap_surety"));
        assertFalse(((FieldEdit) view.getControl("suretyrepayamt")).isMustInput());
        // Turning deduction off hides the panel again and leaves the surety entry empty.
        m.setValue("issuretyrepay", false);
        assertFalse(view.isVisible("advconap_surety"));
        assertEquals(0, m.getEntryRowCount("entry_surety"));

        // A new row has no surety, so its hyperlink shows a not-found message instead of opening a
        // form.
        view.getModel().createNewEntryRow("entry_surety");
        view.hyperLinkClick("entry_surety", "suretybill", 0);
        assertEquals("您所查询的数据不存在，请检查后再进行操作。", view.messages.get(0));
    }

    @Test
    void deductionRulesForOneSuretyOtherCurrenciesAndNone() {
        // With exactly one surety the repay amount becomes mandatory, and the hyperlink opens that
        // surety by its key in VIEW status.
        DynamicObject single = save("demo_biz", "currency", id(cny));
        DynamicObject only = surety("S4", "C", cny, "100", id(single), "hand");
        FormView view = open("demo_biz", single.getPkValue(), new Repay());
        view.getModel().setValue("issuretyrepay", true);
        assertTrue(((FieldEdit) view.getControl("suretyrepayamt")).isMustInput());
        view.hyperLinkClick("entry_surety", "suretybill", 0);
        BillShowParameter shown = (BillShowParameter) view.lastShown();
        assertEquals(only.getPkValue(), shown.getPkId());
        assertEquals(OperationStatus.VIEW, shown.getStatus());

        // A USD debt bill with a CNY surety: turning deduction on is set back to false and the
        // currency-mismatch message is shown.
        DynamicObject foreign = save("demo_biz", "currency", id(usd));
        surety("S5", "C", cny, "100", id(foreign), "hand");
        FormView mismatch = open("demo_biz", foreign.getPkValue(), new Repay());
        mismatch.getModel().setValue("issuretyrepay", true);
        assertEquals(false, mismatch.getModel().getValue("issuretyrepay"));
        assertEquals("债务单据币种与保证金币种不一致，不能进行抵扣。", mismatch.messages.get(0));

        // A bill with no linked surety hides the deduction switch entirely.
        FormView none = open("demo_biz", save("demo_biz", "currency", id(cny)).getPkValue(), new Repay());
        assertFalse(none.isVisible("issuretyrepay"));
    }

    @Test
    void businessBillRebuildsAndPicksItsSureties() {
        // S1 is linked to this bill with source linkgen, so opening the bill rebuilds one row from
        // it. The row keeps the link's source and has its institution and source cells locked.
        DynamicObject bill = save("demo_biz", "org", id(org));
        DynamicObject linked = surety("S1", "C", cny, "800", id(bill), "linkgen");
        FormView view = open("demo_biz", bill.getPkValue(), new SuretyBizEntryPlugin());
        IDataModel m = view.getModel();
        assertEquals(Arrays.asList("S1"), bills(m));
        assertEquals("linkgen", m.getValue("suretysource", 0));
        assertFalse(view.isEnabled("suretyfinorg", 0) || view.isEnabled("suretysource", 0));
        assertFalse(m.getDataChanged());

        // Candidates for the picker: S2 fits; S6 has a surplus of 100, below the 200 requested; S5
        // is in USD; S4 has no status and a limited variety. S1 is already a row, so only S2 is
        // offered.
        DynamicObject fits = surety("S2", "C", cny, "500", null, null);
        surety("S6", "C", cny, "100", null, null);
        surety("S5", "C", usd, "500", null, null);
        DynamicObject limitType = save("fbd_investvarieties", "number", "V1", "islimitsurety", true);
        save("fbd_suretybill", "billno", "S4", "org", id(org), "currency", id(cny), "surplusamount", "900", "investvarieties", id(limitType));
        m.setValue("suretycur", id(cny));
        m.setValue("suretymoney", "200");
        // A new row defaults to source hand, and the institution-type combo holds three items.
        int row = m.createNewEntryRow("entry_surety");
        assertEquals("hand", m.getValue("suretysource", row));
        assertEquals(3, ((ComboEdit) view.getControl("suretyinvestorgtype")).getComboItems().size());
        view.click("suretybill");
        List<String> offered = ((ListShowParameter) view.lastShown()).rows().stream().map(d -> d.getString("billno")).collect(Collectors.toList());
        assertEquals(Arrays.asList("S2"), offered);

        // Picking a surety copies its institution, currency, surplus, expiry date and term into
        // the row and locks the currency cell.
        m.setValue("suretybill", id(fits), row);
        assertEquals(id(bank), ((DynamicObject) m.getValue("suretyfinorg", row)).getPkValue());
        assertEquals(id(cny), ((DynamicObject) m.getValue("suretycurrency", row)).getPkValue());
        assertEquals(0, new BigDecimal("500").compareTo(dec(m, "suretysurplusamount", row)));
        assertEquals(date(2027, 1, 1), m.getValue("suretyexpiredate", row));
        assertEquals("1y", m.getValue("suretyterm", row));
        assertFalse(view.isEnabled("suretycurrency", row));

        // Picking a surety that another row already holds is refused with a message and clears
        // both the surety and the currency copied with it.
        m.setValue("suretybill", id(linked), row);
        assertEquals("已选择过该保证金，请重新选择。", view.messages.get(view.messages.size() - 1));
        assertNull(m.getValue("suretybill", row));
        assertNull(m.getValue("suretycurrency", row));

        // Row 0 still holds the linked S1, so its hyperlink opens that bill.
        view.hyperLinkClick("entry_surety", "suretybill", 0);
        assertEquals(linked.getPkValue(), ((BillShowParameter) view.lastShown()).getPkId());
    }

    @Test
    void datesTermsAndDependentFields() {
        FormView view = open("demo_biz", null, new SuretyBizEntryPlugin());
        IDataModel m = view.getModel();
        // The interest date plus the term gives the expiry: 15 Jan 2026 + 1y2m = 15 Mar 2027. The
        // expiry picker's minimum becomes the day after the interest date.
        int row = m.createNewEntryRow("entry_surety");
        m.setValue("suretyintdate", date(2026, 1, 15), row);
        m.setValue("suretyterm", "1y2m", row);
        assertEquals(date(2027, 3, 15), m.getValue("suretyexpiredate", row));
        assertEquals(date(2026, 1, 16), ((DateEdit) view.getControl("suretyexpiredate")).getMinDate());
        // Setting the expiry recomputes the term: 15 Jan 2026 + 1y = 15 Jan 2027, + 3m = 15 Apr
        // 2027, + 5d = 20 Apr 2027, so 1y3m5d.
        m.setValue("suretyexpiredate", date(2027, 4, 20), row);
        assertEquals("1y3m5d", m.getValue("suretyterm", row));
        // Redraws are counted as updatedViews entries of the form field#row. A parseable term such
        // as 3m adds none, and the unparseable three adds exactly one.
        int redraws = Collections.frequency(view.updatedViews, "suretyterm#" + row);
        view.postBack("suretyterm", row, "3m");
        assertEquals(redraws, Collections.frequency(view.updatedViews, "suretyterm#" + row));
        view.postBack("suretyterm", row, "three");
        assertEquals(redraws + 1, Collections.frequency(view.updatedViews, "suretyterm#" + row));

        // Changing the institution or the currency clears the chosen account, and picking a listed
        // institution copies its name into suretyfinorgother.
        DynamicObject account = save("bd_accountbanks", "number", "AC");
        m.setValue("suretyaccount", id(account), row);
        m.setValue("suretyfinorg", id(bank), row);
        assertNull(m.getValue("suretyaccount", row));
        assertEquals("甲银行", m.getValue("suretyfinorgother", row));
        m.setValue("suretyaccount", id(account), row);
        m.setValue("suretycurrency", id(usd), row);
        assertNull(m.getValue("suretyaccount", row));
        // Switching the institution type to other clears both the institution and its name.
        m.setValue("suretyinvestorgtype", "other", row);
        assertNull(m.getValue("suretyfinorg", row));
        assertNull(m.getValue("suretyfinorgother", row));

        // Clicking the name field opens nothing while the type is other, and opens a bd_finorginfo
        // list once the type is bd_finorginfo.
        view.click("suretyfinorgother");
        assertTrue(view.shownForms.isEmpty());
        m.setValue("suretyinvestorgtype", "bd_finorginfo", row);
        view.click("suretyfinorgother");
        assertEquals("bd_finorginfo", ((ListShowParameter) view.lastShown()).getBillFormId());
    }

    @Test
    void oneSuretyRuleAndOtherSources() {
        // On cdm_payablebill the first addsuretyentry, with no rows yet, goes through. The second,
        // with one row, and the save, with two, each show the one-surety message, so one operation
        // is recorded.
        FormView payable = open("cdm_payablebill", null, new SuretyBizEntryPlugin());
        payable.invokeOperation("addsuretyentry");
        payable.getModel().createNewEntryRow("entry_surety");
        payable.invokeOperation("addsuretyentry");
        payable.getModel().createNewEntryRow("entry_surety");
        payable.invokeOperation("save");
        assertEquals(Collections.nCopies(2, "只能添加一条保证金记录。"), payable.messages);
        assertEquals(1, payable.operations.size());
        // demo_biz has no such limit, so its save with two rows runs and carries the form id as an
        // option variable.
        FormView many = open("demo_biz", null, new SuretyBizEntryPlugin());
        many.getModel().createNewEntryRow("entry_surety");
        many.getModel().createNewEntryRow("entry_surety");
        many.invokeOperation("save");
        assertEquals("demo_biz", many.operations.get(0).getOption().getVariableValue("formId"));

        // The payable bill's sourcebillid is an entry-row id of a manual apply bill, and the
        // plug-in finds S7, which is linked to the apply bill's own id.
        DynamicObject apply = TestHost.save("cdm_payablebill_ap_manual");
        apply.getDynamicObjectCollection("entryentity").addNew();
        SaveServiceHelper.save(new DynamicObject[]{apply});
        DynamicObject bill = save("cdm_payablebill", "sourcebillid", apply.getDynamicObjectCollection("entryentity").get(0).getPkValue());
        surety("S7", "C", cny, "10", id(apply), "batch");
        assertEquals(Arrays.asList("S7"), bills(open("cdm_payablebill", bill.getPkValue(), new SuretyBizEntryPlugin()).getModel()));

        // A credit limit finds sureties through their entry_credit rows, and the rebuilt row takes
        // the credit link's source.
        DynamicObject limit = save("cfm_creditlimit", "number", "CL", "isclose", false);
        DynamicObject limitType = save("fbd_investvarieties", "number", "V1", "islimitsurety", true);
        DynamicObject s8 = TestHost.save("fbd_suretybill", "billno", "S8", "investvarieties", id(limitType));
        DynamicObject credit = s8.getDynamicObjectCollection("entry_credit").addNew();
        credit.set("creditbillid", limit);
        credit.set("creditsource", "credit");
        SaveServiceHelper.save(new DynamicObject[]{s8});
        IDataModel limitModel = open("cfm_creditlimit", limit.getPkValue(), new SuretyBizEntryPlugin()).getModel();
        assertEquals("credit", limitModel.getValue("suretysource", 0));

        // On a letter of credit the picker offers nothing while guarantee is ",1,". With ",5," and
        // a promise rate set, it offers S7 and S9 in bill-number order.
        FormView letter = open("lc_lettercredit", null, new SuretyBizEntryPlugin());
        surety("S9", "C", cny, "10", null, null);
        letter.getModel().setValue("org", id(org));
        letter.getModel().setValue("guarantee", ",1,");
        letter.getModel().createNewEntryRow("entry_surety");
        letter.click("suretybill");
        assertTrue(((ListShowParameter) letter.lastShown()).rows().isEmpty());
        letter.getModel().setValue("guarantee", ",5,");
        letter.getModel().setValue("promisrate", "10");
        letter.click("suretybill");
        assertEquals(Arrays.asList("S7", "S9"), ((ListShowParameter) letter.lastShown()).rows().stream()
                .map(d -> d.getString("billno")).collect(Collectors.toList()));
    }
}
