/*
 * Tests the plugin that copies a credit limit's guarantee-contract usage onto a bill's guarantee
 * entry, and the list plugin that checks guarantee amounts before submission. declare() stores
 * limits L1 and L2 with their uses and a CNY to USD rate of 0.14 for org O1. bill() opens a form
 * with header amount 1000.00, and each copied row's amount is that amount times the use's ratio.
 * The list tests open GuaranteeUseListPlugin on stored bills and check the confirm prompt and the
 * submit operation that follows.
 */
package kd.tmc.fbp.formplugin.common.guaranteeuse;

import static kd.tmc.fbp.TestHost.id;
import static kd.tmc.fbp.TestHost.open;
import static kd.tmc.fbp.TestHost.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.TestHost;

class GuaranteeUsePluginsTest {

    /**
     * Guarantee entry added to every declared bill form; gcreditguarantee marks rows carried from
     * a credit limit, which the plugin locks and keeps from deletion.
     */
    private static final String GUARANTEES = " entry_gcontract{ gcontract:gm_guaranteecontract gratio:BigDecimal gamount:BigDecimal"
            + " gcomment:String gexchrate:BigDecimal gcreditguarantee:Boolean gcreditortype:String gcreditor:Long gcreditortext:String }";

    private DynamicObject org;
    private DynamicObject cny;
    private DynamicObject g1;
    private DynamicObject g2;
    private DynamicObject l1;
    private DynamicObject l2;

    @BeforeEach
    void declare() {
        // One header shared by demo_loan, cdm_payablebill and cfm_loan_apply; the letter
        // application form has only its letter and the guarantee entry.
        String bill = " bill=billno org:bos_org currency:bd_currency amount:BigDecimal creditlimit:cfm_creditlimit creditortype:String"
                + " synccreditlimit:cfm_creditlimit creditor:bd_finorginfo creditortext:String syncdrawamount:BigDecimal" + GUARANTEES;
        TestHost.reset("bd_currency number:String amtprecision:Integer", "gm_guaranteecontract number:String currency:bd_currency amount:BigDecimal",
                "gm_guaranteeuse gcontract:gm_guaranteecontract gdebtorg:Long gamount:BigDecimal gexchrate:BigDecimal gsrcbillid:Long"
                        + " gsrcbillno:String gdebtbalance:BigDecimal billstatus:String gratio:BigDecimal gcomment:String",
                "cfm_credituse sourcebillid:Long creditratio:BigDecimal isrelease:Boolean", "cas_init org:bos_org exratetable:bd_exratetable",
                "bd_exrate exctable:bd_exratetable orgcur:bd_currency cur:bd_currency excval:BigDecimal",
                "demo_loan" + bill, "cdm_payablebill" + bill, "cfm_loan_apply" + bill,
                "gm_letterofguaapply bill=billno org:bos_org letterofguarantee:gm_letterofguarantee" + GUARANTEES);
        org = save("bos_org", "number", "O1");
        cny = save("bd_currency", "number", "CNY", "amtprecision", 2);
        DynamicObject usd = save("bd_currency", "number", "USD", "amtprecision", 2);
        g1 = save("gm_guaranteecontract", "number", "G1", "currency", id(cny), "amount", "700");
        g2 = save("gm_guaranteecontract", "number", "G2", "currency", id(cny), "amount", "700");
        DynamicObject g3 = save("gm_guaranteecontract", "number", "G3", "currency", id(usd), "amount", "700");
        l1 = save("cfm_creditlimit", "number", "L1");
        l2 = save("cfm_creditlimit", "number", "L2");
        // L1 splits its guarantee over G1, G2 and G3 at 33.33, 33.33 and 33.34 %, with G3 in USD;
        // L2 uses G2 at 50 %.
        use(l1, g1, "33.33", "c1");
        use(l1, g2, "33.33", "c2");
        use(l1, g3, "33.34", "c3");
        use(l2, g2, "50", "d1");
        DynamicObject table = save("bd_exratetable", "number", "T");
        save("cas_init", "org", id(org), "exratetable", id(table));
        // CNY to USD at 0.14 for org O1, which becomes the exchange rate of the USD contract G3's
        // row.
        save("bd_exrate", "exctable", id(table), "orgcur", id(cny), "cur", id(usd), "excval", "0.14");
    }

    /**
     * gsrcbillid ties the use to the limit, and gcomment is copied onto the bill's row.
     */
    private void use(DynamicObject limit, DynamicObject contract, String ratio, String comment) {
        save("gm_guaranteeuse", "gsrcbillid", id(limit), "gcontract", id(contract), "gdebtorg", id(org), "gratio", ratio, "gcomment", comment);
    }

    private FormView bill(String form) {
        FormView view = open(form, null, new CreditLimitLinkGuaranteePlugin());
        view.getModel().setValue("org", id(org));
        view.getModel().setValue("currency", id(cny));
        view.getModel().setValue("amount", "1000.00");
        return view;
    }

    /**
     * Renders one entry column as strings, reference fields by number; String.valueOf keeps
     * BigDecimal scale, so 333.30 stays 333.30.
     */
    private static List<String> column(IDataModel m, String field) {
        return m.getEntryEntity("entry_gcontract").stream().map(r -> {
            Object v = r.get(field);
            return v instanceof DynamicObject ? ((DynamicObject) v).getString("number") : String.valueOf(v);
        }).collect(Collectors.toList());
    }

    @Test
    void guaranteeRowsFollowTheCreditLimit() {
        FormView view = bill("demo_loan");
        IDataModel m = view.getModel();
        m.setValue("creditlimit", id(l1));
        assertEquals(Arrays.asList("G1", "G2", "G3"), column(m, "gcontract"));
        assertEquals(Arrays.asList("333.30", "333.30", "333.40"), column(m, "gamount"));
        assertEquals(Arrays.asList("1", "1", "0.14"), column(m, "gexchrate"));
        assertEquals(Arrays.asList("c1", "c2", "c3"), column(m, "gcomment"));

        m.setValue("creditlimit", id(l2));
        assertEquals(Arrays.asList("G2"), column(m, "gcontract"));
        assertEquals(Arrays.asList("500.00"), column(m, "gamount"));
    }

    @Test
    void creditRatioScalesAndLoanApplicationsNeedASettleCentre() {
        FormView view = bill("demo_loan");
        IDataModel m = view.getModel();
        // A credit use of bill 4242 with creditratio 80 scales L2's 50 % to 40 %, and 40 % of
        // 1000.00 is 400.00; compareTo ignores the ratio's scale.
        m.setValue("id", 4242L);
        save("cfm_credituse", "sourcebillid", 4242L, "creditratio", "80");
        m.setValue("creditlimit", id(l2));
        assertEquals(0, new BigDecimal("40").compareTo((BigDecimal) m.getValue("gratio", 0)));
        assertEquals(Arrays.asList("400.00"), column(m, "gamount"));

        // A loan application copies rows only when creditortype is settlecenter; with bank the
        // entry stays empty.
        FormView apply = bill("cfm_loan_apply");
        apply.getModel().setValue("creditortype", "bank");
        apply.getModel().setValue("creditlimit", id(l1));
        assertEquals(0, apply.getModel().getEntryRowCount("entry_gcontract"));
        apply.getModel().setValue("creditortype", "settlecenter");
        apply.getModel().setValue("creditlimit", id(l2));
        assertEquals(1, apply.getModel().getEntryRowCount("entry_gcontract"));
    }

    @Test
    void bankSyncKeepsOtherCreditorsRows() {
        // A manual G2 row for creditor 99 survives both syncs. Syncing L2 with draw amount 300.00
        // adds G2 at 50 % = 150.00 for bank BA; syncing L1 then replaces that row with three rows
        // for BA.
        DynamicObject bankA = save("bd_finorginfo", "number", "BA");
        FormView view = bill("demo_loan");
        IDataModel m = view.getModel();
        int other = m.createNewEntryRow("entry_gcontract");
        m.setValue("gcontract", id(g2), other);
        m.setValue("gcreditortype", "bank", other);
        m.setValue("gcreditor", 99L, other);
        m.setValue("creditortype", "bank");
        m.setValue("creditor", id(bankA));
        m.setValue("syncdrawamount", "300.00");
        m.setValue("synccreditlimit", id(l2));
        assertEquals(Arrays.asList("G2", "G2"), column(m, "gcontract"));
        assertEquals("150.00", column(m, "gamount").get(1));
        assertEquals(id(bankA), m.getValue("gcreditor", 1));
        m.setValue("synccreditlimit", id(l1));
        assertEquals(Arrays.asList("99", String.valueOf(id(bankA)), String.valueOf(id(bankA)), String.valueOf(id(bankA))),
                column(m, "gcreditor"));
    }

    /** A stored loan with a row carried from the limit (gcreditguarantee), then a manual row. */
    private FormView openWithCarriedRow(DynamicObject limit, DynamicObject carriedContract, DynamicObject manualContract) {
        // The limit is stored as the object itself or null; the rows are added after the first
        // save, so the second save stores them.
        DynamicObject saved = TestHost.save("demo_loan", "org", id(org), "currency", id(cny), "amount", "1000.00", "creditlimit", limit);
        DynamicObject carried = saved.getDynamicObjectCollection("entry_gcontract").addNew();
        carried.set("gcontract", carriedContract);
        carried.set("gcreditguarantee", true);
        saved.getDynamicObjectCollection("entry_gcontract").addNew().set("gcontract", manualContract);
        SaveServiceHelper.save(new DynamicObject[]{saved});
        return open("demo_loan", saved.getPkValue(), new CreditLimitLinkGuaranteePlugin());
    }

    @Test
    void carriedRowsAreLockedAndKeptFromManualDeletion() {
        // Row 0 is carried and locked, row 1 is manual; deleting both is refused as a whole with
        // one message, while deleting only the manual row works.
        FormView view = openWithCarriedRow(null, g1, g2);
        assertFalse(view.isEnabled("gcontract", 0) || view.isEnabled("gexchrate", 0) || view.isEnabled("gcomment", 0));
        assertTrue(view.isEnabled("gcontract", 1));
        view.getModel().deleteEntryRows("entry_gcontract", new int[]{1, 0});
        assertEquals(2, view.getModel().getEntryRowCount("entry_gcontract"));
        assertEquals("授信携带过来的担保信息不可以删除。", view.messages.get(0));
        view.getModel().deleteEntryRows("entry_gcontract", new int[]{1});
        assertEquals(Arrays.asList("G1"), column(view.getModel(), "gcontract"));
    }

    @Test
    void aLimitChangeRemovesTheCarriedRowAndItsLockOnly() {
        // The bill is stored with L2 and a carried G2 row; moving to L1 drops that row and adds
        // L1's three rows. The manual G1 row is kept, shown with amount 0 since none was stored,
        // and no lock stays on the first position.
        FormView view = openWithCarriedRow(l2, g2, g1);
        assertFalse(view.isEnabled("gcontract", 0));
        view.getModel().setValue("creditlimit", id(l1));
        assertEquals(Arrays.asList("G1", "G1", "G2", "G3"), column(view.getModel(), "gcontract"));
        assertEquals(Arrays.asList("0", "333.30", "333.30", "333.40"), column(view.getModel(), "gamount"));
        assertTrue(view.isEnabled("gcontract", 0) && view.isEnabled("gcomment", 0) && view.isEnabled("gcontract", 1));
    }

    @Test
    void payableBillImportRebuildsTheRows() {
        // On cdm_payablebill, importing a credit limit discards both existing rows, carried or
        // not, and rebuilds them from L1; the same import on demo_loan adds no rows.
        FormView payable = bill("cdm_payablebill");
        payable.getModel().createNewEntryRow("entry_gcontract");
        payable.getModel().setValue("gcreditguarantee", true, payable.getModel().createNewEntryRow("entry_gcontract"));
        payable.importData(Collections.singletonMap("creditlimit", id(l1)));
        assertEquals(Arrays.asList("G1", "G2", "G3"), column(payable.getModel(), "gcontract"));

        FormView loan = bill("demo_loan");
        loan.importData(Collections.singletonMap("creditlimit", id(l1)));
        assertEquals(0, loan.getModel().getEntryRowCount("entry_gcontract"));
    }

    /**
     * Opens a list of billFormId with GuaranteeUseListPlugin and selects the given primary keys.
     */
    private ListView list(String billFormId, Object... selectedIds) {
        ListShowParameter param = ShowFormHelper.createShowListForm(billFormId, true);
        param.setParentFormId("bos_portal");
        ListView list = (ListView) FormView.open(param, new GuaranteeUseListPlugin());
        list.selectRows(TestHost.rows(selectedIds).toArray(new ListSelectedRow[0]));
        return list;
    }

    /**
     * Stores a demo_loan and a G1 guarantee use sourced from it, with the given amount and
     * exchange rate.
     */
    private DynamicObject billUsing(String billNo, String amount, String rate) {
        DynamicObject b = save("demo_loan", "billno", billNo);
        save("gm_guaranteeuse", "gsrcbillid", id(b), "gsrcbillno", billNo, "gcontract", id(g1), "gamount", amount, "gexchrate", rate);
        return b;
    }

    @Test
    void submitBeyondTheContractAsksAndYesSubmitsAgain() {
        DynamicObject over = billUsing("B-1", "100", "7.1");
        DynamicObject within = billUsing("B-2", "50", "1");
        ListView list = list("demo_loan", over.getPkValue(), within.getPkValue());
        list.invokeOperation("submit");
        assertTrue(list.operations.isEmpty());
        assertEquals("“B-1”担保信息第1行分录。\n中的担保金额已经超出被担保金额，是否继续提交？", list.confirms.get(0));
        list.answerConfirm(MessageBoxResult.Yes);
        FormOperate submit = list.operations.get(0);
        assertEquals("submit", submit.getOperateKey());
        assertEquals("1", submit.getOption().getVariableValue("afterConfirm"));
        assertEquals("demo_loan", submit.getOption().getVariableValue("formId"));

        // Within the contract, submit and unsubmit both run without a prompt, each carrying the
        // form id.
        ListView ok = list("demo_loan", within.getPkValue());
        ok.invokeOperation("submit");
        ok.invokeOperation("unsubmit");
        assertTrue(ok.confirms.isEmpty());
        assertEquals(Arrays.asList("demo_loan", "demo_loan"), ok.operations.stream()
                .map(o -> o.getOption().getVariableValue("formId")).collect(Collectors.toList()));
    }

    @Test
    void letterApplicationAddsBackWhatItsLetterHolds() {
        // The letter already holds a status-C use of G1 with balance 200 that the application adds
        // back, so 700 stays available. 98 × 7.1 = 695.8 submits at once; 100 × 7.1 = 710 prompts,
        // and answering No submits nothing.
        DynamicObject letter = save("gm_letterofguarantee", "number", "LG");
        save("gm_guaranteeuse", "gsrcbillid", id(letter), "gcontract", id(g1), "gdebtbalance", "200", "gexchrate", "1", "billstatus", "C");
        DynamicObject fits = applyBill("A-1", letter, "98");
        DynamicObject over = applyBill("A-2", letter, "100");
        ListView list = list("gm_letterofguaapply", fits.getPkValue());
        list.invokeOperation("submit");
        assertEquals(1, list.operations.size());
        ListView exceeding = list("gm_letterofguaapply", over.getPkValue());
        exceeding.invokeOperation("submit");
        assertEquals(1, exceeding.confirms.size());
        exceeding.answerConfirm(MessageBoxResult.No);
        assertTrue(exceeding.operations.isEmpty());
    }

    /**
     * Stores a letter application with one G1 row at rate 7.1; it is saved a second time so the
     * added row is stored.
     */
    private DynamicObject applyBill(String billNo, DynamicObject letter, String amount) {
        DynamicObject apply = TestHost.save("gm_letterofguaapply", "billno", billNo, "org", id(org), "letterofguarantee", id(letter));
        DynamicObject row = apply.getDynamicObjectCollection("entry_gcontract").addNew();
        row.set("gcontract", g1);
        row.set("gamount", amount);
        row.set("gexchrate", "7.1");
        SaveServiceHelper.save(new DynamicObject[]{apply});
        return apply;
    }
}
