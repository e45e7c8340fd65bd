/*
 * Drives AbstractBizBillFeeTabEdit through a small concrete subclass on three declared bill forms.
 * Each test checks how the fee detail entry reacts to edits, pickers, hyperlinks, deletions and
 * operations. Most tests open a form with a fresh FeeTab through bill(), which fills the header
 * org, currency, amount and bill number that the fee logic reads. declare() rebuilds the reference
 * data before every test, and feeBill() stores fee bills so that a form opened afterwards can find
 * them. Assertions read back model values and the view's recorded messages, shown forms and
 * operations, so the order of setValue calls within a test matters.
 */
package kd.tmc.fbp.formplugin.common.feedetail;

import static kd.tmc.fbp.TestHost.id;
import static kd.tmc.fbp.TestHost.open;
import static kd.tmc.fbp.TestHost.rows;
import static kd.tmc.fbp.TestHost.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.TestHost;

/**
 * Tests share the org, currencies, fee type and supplier saved in declare(); any other records are
 * saved inside the test that needs them.
 */
class AbstractBizBillFeeTabEditTest {

    /** A bill module's fee tab: header currency and amount fields. */
    static class FeeTab extends AbstractBizBillFeeTabEdit {
        /**
         * Points the plugin at the header fields it reads; the second element is the display name
         * that its messages quote, as the empty-amount and empty-currency messages show.
         */
        public Pair<String, String> getBizBillCurrencyFieldProp() { return Pair.of("currency", "币种"); }
        public Pair<String, String> getBizBillFeeAmtFieldProp() { return Pair.of("amount", "金额"); }
    }

    /**
     * Fee detail entry appended to each declared bill form; feeoppunit is declared against
     * feeoppunittype, and the opponent tests show the unit's entity type follows whatever that row
     * field holds.
     */
    private static final String FEE_ENTRY = " feedetail~{ loanbillno:String feeproducttype:String feescheme:cfm_feescheme"
            + " feetype:cfm_feetype feepaydate:Date feecurrency:bd_currency feeamt:BigDecimal feerate:BigDecimal"
            + " feesettletype:bd_settlementtype feeacctbank:bd_accountbanks feeoppunittype:combo feeoppunit:@feeoppunittype"
            + " feeoppunittext:String feeoppacctbank:String feeoppbebank:bd_bebank feeissettle:Boolean feesource:combo"
            + " feeremark:String feebillnum:String feebillid:Long feebillentryid:Long feenumber:String excrate:BigDecimal }";

    /**
     * Shared records saved in declare(); tests compare id() of these with getPkValue() of the
     * values read back from rows.
     */
    private DynamicObject org;
    private DynamicObject cny;
    private DynamicObject usd;
    private DynamicObject feeType;
    private DynamicObject supplier;

    @BeforeEach
    void declare() {
        // Resets the host and declares the reference entities the plugin queries: each string
        // names an entity followed by its fields and their types, covering schemes, accounts,
        // suppliers and customers with bank rows, cas_init, exchange rates and fee bills with
        // their source entries.
        TestHost.reset("bos_org number:String name:String", "bd_currency number:String name:String amtprecision:Integer",
                "cfm_feescheme number:String org:bos_org currency:bd_currency tradetype:Long feetype:cfm_feetype handsettle:Boolean"
                        + " feecaltype:String amountrate:BigDecimal",
                "bd_finorginfo number:String name:String bebank:bd_bebank",
                "bd_accountbanks number:String company:bos_org acctstatus:String bank:bd_finorginfo currency:bd_currency",
                "bd_supplier number:String name:String internal_company:bos_org entry_bank{ bankaccount:String bank:bd_bebank }",
                "bd_customer number:String name:String internal_company:bos_org entry_bank{ bankaccount:String bank:bd_bebank }",
                "cas_init org:bos_org exratetable:bd_exratetable",
                "bd_exrate exctable:bd_exratetable orgcur:bd_currency cur:bd_currency excval:BigDecimal",
                "cfm_feebill bill=billno org:bos_org feescheme:cfm_feescheme feetype:cfm_feetype billstatus:String paydate:Date"
                        + " currency:bd_currency amountrate:BigDecimal payamt:BigDecimal enpayamt:BigDecimal feeacctbank:bd_accountbanks"
                        + " settlementtype:bd_settlementtype oppunittype:String oppunit:@oppunittype oppunittext:String oppacctbank:String"
                        + " oppbebank:bd_bebank sharetype:String issettle:Boolean feesource:String description:String modifytime:Date"
                        + " entry{ producttype:Long srcbillno:String srcbillid:Long feedetailamt:BigDecimal remark:String srcstatus:String excrate:BigDecimal }");
        String head = " bill=billno org=org org:bos_org billstatus:String currency:bd_currency amount:BigDecimal biztype:String";
        // The same header and fee entry go onto three forms; the tests show demo_service has no
        // product type for scheme lookups, while the two cfm_loanbill forms do.
        for (String form : new String[]{"demo_service", "cfm_loanbill", "cfm_loanbill_b_l"}) {
            EntityMetadataCache.register(form + head + FEE_ENTRY);
        }
        // No exchange-rate table is stored here, so the first conversion in the exchange-rate test
        // hits the missing-table message.
        org = save("bos_org", "number", "O1", "name", "总部");
        cny = save("bd_currency", "number", "CNY", "name", "人民币");
        usd = save("bd_currency", "number", "USD", "name", "美元");
        feeType = save("cfm_feetype", "number", "FT");
        supplier = save("bd_supplier", "number", "S1", "name", "供应商甲");
    }

    /**
     * Fills the header in the order org, currency, amount, bill number; amount 1000.00 is the base
     * for every rate-to-amount conversion in these tests.
     */
    private FormView bill(String form) {
        FormView view = open(form, null, new FeeTab());
        view.getModel().setValue("org", id(org));
        view.getModel().setValue("currency", id(cny));
        view.getModel().setValue("amount", "1000.00");
        view.getModel().setValue("billno", "LB-1");
        return view;
    }

    /**
     * assertEquals on BigDecimal also compares scale, so the values read here must match the
     * expected scale exactly (15.00 is not 15).
     */
    private static BigDecimal dec(IDataModel model, String field, int row) {
        return (BigDecimal) model.getValue(field, row);
    }

    /**
     * Saves a ratio-based scheme for the shared org, CNY and fee type with handsettle false;
     * tradetype decides which forms list it, and amountrate becomes the row's percentage.
     */
    private DynamicObject scheme(String tradeType, String amountRate) {
        return save("cfm_feescheme", "org", id(org), "currency", id(cny), "tradetype", tradeType, "feetype", id(feeType),
                "feecaltype", "ratio", "amountrate", amountRate, "handsettle", false);
    }

    @Test
    void feeRowsFollowRatesSchemesAndTheHeader() {
        FormView view = bill("demo_service");
        IDataModel m = view.getModel();
        // feerate is a percentage of the header amount: 1.5 × 1000.00 / 100 = 15.00, and in the
        // other direction 30 / 1000.00 × 100 = 3.00.
        int row = m.createNewEntryRow("feedetail");
        m.setValue("feerate", "1.5", row);
        assertEquals(new BigDecimal("15.00"), dec(m, "feeamt", row));
        m.setValue("feeamt", "30", row);
        assertEquals(new BigDecimal("3.00"), dec(m, "feerate", row));

        // Choosing a scheme copies its fee type and sets feeissettle true from handsettle false.
        // It applies amountrate 2 to give 20.00 and locks the row's amount, rate and type.
        m.setValue("feescheme", id(scheme("1001", "2")), row);
        assertEquals(id(feeType), ((DynamicObject) m.getValue("feetype", row)).getPkValue());
        assertEquals(true, m.getValue("feeissettle", row));
        assertEquals(new BigDecimal("20.00"), dec(m, "feeamt", row));
        assertFalse(view.isEnabled("feeamt", row) || view.isEnabled("feerate", row) || view.isEnabled("feetype", row));

        // The scheme rate is applied again when the header changes: 2 % of 2000.00 is 40.00; a
        // header currency change is also pushed into the row's fee currency.
        m.setValue("amount", "2000.00");
        assertEquals(new BigDecimal("40.00"), dec(m, "feeamt", row));
        m.setValue("currency", id(usd));
        assertEquals(id(usd), ((DynamicObject) m.getValue("feecurrency", row)).getPkValue());

        // Picking an opponent unit writes its name into feeoppunittext and clears a bank account
        // entered before it; switching the unit type then clears both the text and the account.
        m.setValue("feeoppunittype", "bd_supplier", row);
        m.setValue("feeoppacctbank", "6222", row);
        m.setValue("feeoppunit", id(supplier), row);
        assertEquals("供应商甲", m.getValue("feeoppunittext", row));
        assertNull(m.getValue("feeoppacctbank", row));
        m.setValue("feeoppacctbank", "6222", row);
        m.setValue("feeoppunittype", "bd_customer", row);
        assertNull(m.getValue("feeoppunittext", row));
        assertNull(m.getValue("feeoppacctbank", row));

        // Without a header amount the rate edit is refused, and the message names the amount
        // through FeeTab's display name.
        FormView empty = open("demo_service", null, new FeeTab());
        empty.getModel().setValue("feerate", "1", empty.getModel().createNewEntryRow("feedetail"));
        assertEquals("基本信息中的“金额”不能为空。", empty.messages.get(0));
    }

    @Test
    void feeNumberFormsConvertThroughTheOrgsExchangeRate() {
        FormView view = bill("cfm_loanbill");
        IDataModel m = view.getModel();
        int row = m.createNewEntryRow("feedetail");
        m.setValue("feecurrency", id(usd), row);
        assertEquals(BigDecimal.ONE, dec(m, "excrate", row));
        assertEquals("总部:没有在出纳初始化里维护汇率表，请维护。", view.messages.get(view.messages.size() - 1));

        // After a table with USD to CNY at 7 is stored, switching the currency away and back makes
        // the row read the rate again.
        DynamicObject table = save("bd_exratetable", "number", "T1");
        save("cas_init", "org", id(org), "exratetable", id(table));
        save("bd_exrate", "exctable", id(table), "orgcur", id(usd), "cur", id(cny), "excval", "7");
        m.setValue("feecurrency", id(cny), row);
        m.setValue("feecurrency", id(usd), row);
        assertEquals(new BigDecimal("7"), dec(m, "excrate", row));
        // Rate 2 on 1000.00 gives 20 in the header currency; 20 / 7 = 2.857…, which rounds to
        // 2.86. In reverse, 10 × 7 = 70 against 1000.00 gives 7.00 %.
        m.setValue("feerate", "2", row);
        assertEquals(new BigDecimal("2.86"), dec(m, "feeamt", row));
        m.setValue("feeamt", "10", row);
        assertEquals(new BigDecimal("7.00"), dec(m, "feerate", row));
    }

    /**
     * Saves a CNY fee bill with one source entry pointing at srcBillNo and srcBillId. Source,
     * status and modify time decide which bills a loan bill loads, and enpayamt is what remains to
     * pick. The entry is added after the first save, so a second save is needed to store it.
     */
    private DynamicObject feeBill(String billNo, String source, String status, long modified, String srcBillNo, Object srcBillId,
            String detailAmt, String enpayamt) {
        DynamicObject fee = TestHost.save("cfm_feebill", "billno", billNo, "org", id(org), "feesource", source, "billstatus", status,
                "modifytime", new Date(modified), "currency", id(cny), "payamt", "80", "enpayamt", enpayamt);
        DynamicObject entry = fee.getDynamicObjectCollection("entry").addNew();
        entry.set("srcbillno", srcBillNo);
        entry.set("srcbillid", srcBillId);
        entry.set("feedetailamt", detailAmt);
        entry.set("srcstatus", "audit");
        entry.set("excrate", "1");
        SaveServiceHelper.save(new DynamicObject[]{fee});
        return fee;
    }

    @Test
    void openingASavedBillLoadsItsFeeBillsUnchanged() {
        DynamicObject saved = save("cfm_loanbill", "billno", "LB-1", "billstatus", "A", "org", id(org), "currency", id(cny), "amount", "1000.00");
        feeBill("FB-LINK", "linkgen", "A", 2000, "LB-1", id(saved), "10", "0");
        feeBill("FB-HAND", "hand", "A", 1000, "LB-1", id(saved), "30", "0");
        feeBill("FB-AUDIT", "hand", "C", 1000, "LB-1", id(saved), "20", "0");
        feeBill("FB-OTHER", "linkgen", "A", 1000, "LB-9", 42L, "40", "0");

        // Only FB-AUDIT and FB-LINK load: the hand bill in status A stays out, the linkgen bill
        // loads in status A, and FB-OTHER points elsewhere. FB-AUDIT comes first because it has
        // the earlier modifytime.
        FormView view = open("cfm_loanbill", saved.getPkValue(), new FeeTab());
        IDataModel m = view.getModel();
        List<String> numbers = feeBillNumbers(m);
        assertEquals(Arrays.asList("FB-AUDIT", "FB-LINK"), numbers);
        // The loaded row takes the entry's feedetailamt 20 and derives rate 20 / 1000.00 × 100 =
        // 2.00.
        assertEquals("FB-AUDIT", m.getValue("feenumber", 0));
        assertEquals(new BigDecimal("20"), dec(m, "feeamt", 0));
        assertEquals(new BigDecimal("2.00"), dec(m, "feerate", 0));
        // The fee source combo must offer exactly these four items, in this order.
        List<String> items = ((ComboEdit) view.getControl("feesource")).getComboItems().stream()
                .map(ComboItem::getValue).collect(Collectors.toList());
        assertEquals(Arrays.asList("hand", "batchinput", "linkgen", "bizpatch"), items);
        // Loading must not mark the model as changed, and saving then reopening must give back the
        // same fee bill numbers.
        assertFalse(m.getDataChanged());
        view.invokeOperation("save");
        assertEquals(numbers, feeBillNumbers(open("cfm_loanbill", saved.getPkValue(), new FeeTab()).getModel()));
    }

    private static List<String> feeBillNumbers(IDataModel m) {
        return m.getEntryEntity("feedetail").stream().map(r -> r.getString("feebillnum")).collect(Collectors.toList());
    }

    @Test
    void pickingAFeeBillFillsTheRowOnceAndWithinItsRemainder() {
        // FB-1 is the only open candidate: FB-NOAUDIT has status A, FB-USED has enpayamt 0, and
        // FB-MINE is already linked to this bill.
        DynamicObject saved = save("cfm_loanbill", "billno", "LB-2", "org", id(org), "currency", id(cny), "amount", "1000.00");
        DynamicObject open = feeBill("FB-1", "hand", "C", 1, "LB-9", 42L, "30", "50");
        open.set("oppunittype", "bd_customer");
        open.set("oppunit", id(save("bd_customer", "number", "C1", "name", "客户甲")));
        SaveServiceHelper.save(new DynamicObject[]{open});
        feeBill("FB-NOAUDIT", "hand", "A", 1, "LB-9", 42L, "30", "50");
        feeBill("FB-USED", "hand", "C", 1, "LB-9", 42L, "30", "0");
        feeBill("FB-MINE", "hand", "C", 1, "LB-2", id(saved), "30", "50");
        FormView view = open("cfm_loanbill", saved.getPkValue(), new FeeTab());
        IDataModel m = view.getModel();
        int row = m.createNewEntryRow("feedetail");
        view.click("feenumber");
        ListShowParameter list = (ListShowParameter) view.lastShown();
        assertEquals("cfm_feebill", list.getBillFormId());
        assertEquals(Arrays.asList("FB-1"), list.rows().stream().map(d -> d.getString("billno")).collect(Collectors.toList()));

        // Returning FB-1 fills number, id, currency and the customer opponent. The amount is 50
        // from enpayamt, not the entry's 30, and the opponent's entity type follows the fee bill's
        // oppunittype.
        view.closeForm(list, rows(open.getPkValue()));
        assertEquals("FB-1", m.getValue("feenumber", row));
        assertEquals(id(open), m.getValue("feebillid", row));
        assertEquals(new BigDecimal("50"), dec(m, "feeamt", row));
        assertEquals(id(cny), ((DynamicObject) m.getValue("feecurrency", row)).getPkValue());
        assertEquals("C1", ((DynamicObject) m.getValue("feeoppunit", row)).getString("number"));
        assertEquals("bd_customer", ((DynamicObject) m.getValue("feeoppunit", row)).getDataEntityType().getName());

        // 60 exceeds FB-1's remaining 50, so the value goes back to 50 and the message quotes the
        // bill number.
        m.setValue("feeamt", "60", row);
        assertEquals(new BigDecimal("50"), dec(m, "feeamt", row));
        assertEquals("录入的费用金额超过关联的费用明细“FB-1”的剩余费用金额。", view.messages.get(view.messages.size() - 1));

        // Picking FB-1 again for a second row is refused, and that row's fee number stays empty.
        m.createNewEntryRow("feedetail");
        view.click("feenumber");
        view.closeForm(view.lastShown(), rows(open.getPkValue()));
        assertEquals("已选择相同的费用明细“FB-1”，不允许重复选择。", view.messages.get(view.messages.size() - 1));
        assertEquals("", m.getValue("feenumber", row + 1));
    }

    @Test
    void opponentUnitPickerAndItsBankAccounts() {
        DynamicObject bebank = save("bd_bebank", "number", "BE1");
        DynamicObject withBanks = TestHost.save("bd_supplier", "number", "S2", "name", "供应商乙");
        DynamicObject bankRow = withBanks.getDynamicObjectCollection("entry_bank").addNew();
        bankRow.set("bankaccount", "6222-01");
        bankRow.set("bank", bebank);
        SaveServiceHelper.save(new DynamicObject[]{withBanks});
        FormView view = bill("demo_service");
        IDataModel m = view.getModel();
        int row = m.createNewEntryRow("feedetail");
        // For unit type other, clicking the text field opens no picker.
        m.setValue("feeoppunittype", "other", row);
        view.click("feeoppunittext");
        assertTrue(view.shownForms.isEmpty());

        // The supplier picker lists S1 and S2; picking S2 writes its name into the row.
        m.setValue("feeoppunittype", "bd_supplier", row);
        view.click("feeoppunittext");
        assertEquals(Arrays.asList("S1", "S2"), numbers((ListShowParameter) view.lastShown()));
        view.closeForm(view.lastShown(), rows(withBanks.getPkValue()));
        assertEquals("供应商乙", m.getValue("feeoppunittext", row));

        // For an external supplier the account picker lists bd_supplier bank entries; the chosen
        // entry's account and bebank are copied into the row.
        view.click("feeoppacctbank");
        ListShowParameter banks = (ListShowParameter) view.lastShown();
        assertEquals("bd_supplier", banks.getBillFormId());
        view.closeForm(banks, bankRow(withBanks, bankRow));
        assertEquals("6222-01", m.getValue("feeoppacctbank", row));
        assertEquals(id(bebank), ((DynamicObject) m.getValue("feeoppbebank", row)).getPkValue());

        // S1 has no bank rows, so the click only asks for the partner's bank data to be
        // maintained.
        m.setValue("feeoppunit", id(supplier), row);
        view.click("feeoppacctbank");
        assertEquals("请维护对应客商的银行信息。", view.messages.get(view.messages.size() - 1));

        // S3 is linked to org O2, so the picker lists that org's bd_accountbanks instead; ACC-9 is
        // the only one, and its bebank is reached through bank B1.
        DynamicObject inner = save("bos_org", "number", "O2");
        DynamicObject bank = save("bd_finorginfo", "number", "B1", "bebank", id(bebank));
        DynamicObject account = save("bd_accountbanks", "number", "ACC-9", "company", id(inner), "bank", id(bank), "acctstatus", "normal");
        DynamicObject linked = save("bd_supplier", "number", "S3", "name", "内部供应商", "internal_company", id(inner));
        m.setValue("feeoppunit", id(linked), row);
        view.click("feeoppacctbank");
        ListShowParameter accounts = (ListShowParameter) view.lastShown();
        assertEquals(Arrays.asList("ACC-9"), accounts.rows().stream().map(d -> d.getString("number")).collect(Collectors.toList()));
        view.closeForm(accounts, rows(account.getPkValue()));
        assertEquals("ACC-9", m.getValue("feeoppacctbank", row));
        assertEquals(id(bebank), ((DynamicObject) m.getValue("feeoppbebank", row)).getPkValue());

        // Customers take the same path: the picker lists only C1, and its bank entry 6222-02 is
        // copied.
        DynamicObject customer = TestHost.save("bd_customer", "number", "C1", "name", "客户甲");
        DynamicObject customerBank = customer.getDynamicObjectCollection("entry_bank").addNew();
        customerBank.set("bankaccount", "6222-02");
        SaveServiceHelper.save(new DynamicObject[]{customer});
        m.setValue("feeoppunittype", "bd_customer", row);
        view.click("feeoppunittext");
        assertEquals(Arrays.asList("C1"), numbers((ListShowParameter) view.lastShown()));
        view.closeForm(view.lastShown(), rows(customer.getPkValue()));
        assertEquals("bd_customer", ((DynamicObject) m.getValue("feeoppunit", row)).getDataEntityType().getName());
        view.click("feeoppacctbank");
        ListShowParameter customerBanks = (ListShowParameter) view.lastShown();
        assertEquals("6222-02", customerBanks.rows().get(0).getDynamicObjectCollection("entry_bank").get(0).getString("bankaccount"));
        view.closeForm(customerBanks, bankRow(customer, customerBank));
        assertEquals("6222-02", m.getValue("feeoppacctbank", row));
    }

    /**
     * Builds a selection holding both the partner's primary key and one entry_bank row, which is
     * the shape the bank-entry picker returns.
     */
    private static ListSelectedRowCollection bankRow(DynamicObject partner, DynamicObject bankRow) {
        ListSelectedRow picked = new ListSelectedRow(partner.getPkValue());
        picked.setEntryPrimaryKeyValue(bankRow.getPkValue());
        ListSelectedRowCollection selection = new ListSelectedRowCollection();
        selection.add(picked);
        return selection;
    }

    @Test
    void accountAndSchemePickersAreFilteredOrRefused() {
        DynamicObject other = save("bos_org", "number", "O9");
        save("bd_accountbanks", "number", "A-OK", "company", id(org), "acctstatus", "normal");
        save("bd_accountbanks", "number", "A-CLOSED", "company", id(org), "acctstatus", "closed");
        save("bd_accountbanks", "number", "A-OTHER", "company", id(other), "acctstatus", "normal");
        FormView view = bill("cfm_loanbill_b_l");
        IDataModel m = view.getModel();
        int row = m.createNewEntryRow("feedetail");
        m.setValue("feecurrency", null, row);
        view.click("feeacctbank");
        assertTrue(view.shownForms.isEmpty());
        assertEquals("费用信息中的币种不能为空。", view.messages.get(view.messages.size() - 1));
        m.setValue("feecurrency", id(cny), row);
        view.click("feeacctbank");
        assertEquals(Arrays.asList("A-OK"), numbers((ListShowParameter) view.lastShown()));

        // The two schemes differ only in tradetype, and the cfm_loanbill_b_l form lists only the
        // 1001 one.
        DynamicObject fits = scheme("1001", "1");
        scheme("1002", "1");
        view.click("feescheme");
        assertEquals(Arrays.asList(fits.getString("number")), numbers((ListShowParameter) view.lastShown()));
        // Keeps the count of shown forms so that the later refusals can be checked to open
        // nothing.
        int shown = view.shownForms.size();
        // With the header currency cleared, the scheme picker asks for org and currency first.
        m.setValue("currency", null);
        view.click("feescheme");
        assertEquals("请先指定组织和币种。", view.messages.get(view.messages.size() - 1));

        // demo_service has no product type, so its scheme picker is refused with a message.
        FormView plain = bill("demo_service");
        plain.getModel().createNewEntryRow("feedetail");
        plain.click("feescheme");
        assertEquals("该业务单据对应的产品类型不存在。", plain.messages.get(plain.messages.size() - 1));
        assertEquals(shown, view.shownForms.size());
        assertTrue(plain.shownForms.isEmpty());
    }

    private static List<String> numbers(ListShowParameter list) {
        return list.rows().stream().map(d -> d.getString("number")).collect(Collectors.toList());
    }

    @Test
    void rowDefaultsDeletionCopyAndOperations() {
        FormView view = bill("cfm_loanbill_b_l");
        IDataModel m = view.getModel();
        int row = m.createNewEntryRow("feedetail");
        assertEquals(id(cny), ((DynamicObject) m.getValue("feecurrency", row)).getPkValue());
        assertEquals("linkgen", m.getValue("feesource", row));
        assertEquals("loanbill_b_l", m.getValue("feeproducttype", row));
        int hand = m.createNewEntryRow("feedetail");
        m.setValue("feesource", "hand", hand);
        // Deleting both rows fails as a whole because row 2 is a hand row without a fee number;
        // once the row has a number, it can be deleted.
        m.deleteEntryRows("feedetail", new int[]{row, hand});
        assertEquals(2, m.getEntryRowCount("feedetail"));
        assertEquals("第2行来源是非关联生成的费用明细不能删除，请重新选择数据。", view.messages.get(view.messages.size() - 1));
        m.setValue("feenumber", "FB-1", hand);
        m.deleteEntryRows("feedetail", new int[]{hand});
        assertEquals(1, m.getEntryRowCount("feedetail"));

        // Save passes the form id in the variable FeeDetailEditPageSaveOp, and audit ends with a
        // refresh operation.
        m.setValue("billstatus", "A");
        view.invokeOperation("save");
        assertEquals("cfm_loanbill_b_l", view.operations.get(0).getOption().getVariableValue("FeeDetailEditPageSaveOp"));
        view.invokeOperation("audit");
        assertEquals("refresh", view.operations.get(view.operations.size() - 1).getOperateKey());
        // After an edit, close() returns true on this view but false on a VIEW-status view of the
        // same bill, and an ADDNEW view starts with no fee rows.
        m.setValue("feeremark", "x", 0);
        assertTrue(view.close());
        Object pk = m.getValue("id");
        assertFalse(open("cfm_loanbill_b_l", pk, OperationStatus.VIEW, new FeeTab()).close());
        assertEquals(0, open("cfm_loanbill_b_l", pk, OperationStatus.ADDNEW, new FeeTab()).getModel().getEntryRowCount("feedetail"));

        // newentryfee checks the header in order, amount alone first and then currency and org
        // together, and no operation runs while any of them is missing.
        FormView empty = open("demo_service", null, new FeeTab());
        empty.invokeOperation("newentryfee");
        assertEquals("基本信息中的“金额”不能为空。", empty.messages.get(0));
        empty.getModel().setValue("amount", "5");
        empty.invokeOperation("newentryfee");
        assertEquals(Arrays.asList("基本信息中的“币种”不能为空。", "基本信息中的“org”不能为空。"), empty.messages.subList(1, 3));
        assertTrue(empty.operations.isEmpty());
    }

    @Test
    void feeNumberLinkOpensTheFeeBillReadOnly() {
        DynamicObject fee = feeBill("FB-7", "hand", "C", 1, "X", 1L, "1", "1");
        FormView view = bill("cfm_loanbill");
        int row = view.getModel().createNewEntryRow("feedetail");
        view.hyperLinkClick("feedetail", "feenumber", row);
        assertEquals("您所查询的数据不存在，请检查后再进行操作", view.messages.get(view.messages.size() - 1));
        view.getModel().setValue("feenumber", "FB-7", row);
        view.hyperLinkClick("feedetail", "feenumber", row);
        BillShowParameter shown = (BillShowParameter) view.lastShown();
        assertEquals("cfm_feebill", shown.getFormId());
        assertEquals(fee.getPkValue(), shown.getPkId());
        assertEquals(OperationStatus.VIEW, shown.getStatus());
    }
}
