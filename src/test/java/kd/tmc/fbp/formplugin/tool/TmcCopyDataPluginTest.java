/*
 * Drives TmcCopyDataPlugin on the fbp_copydata form. Each test picks a form type from
 * bos_formmeta, returns a record from the list the select button opens, sets the copy options,
 * runs the copy operation and then checks the stored records. The success message comes back at
 * once, but the copies are read through waitFor, which polls the store until enough records exist.
 * The last test checks that the size of the plug-in's task pool is read from an app parameter.
 */
package kd.tmc.fbp.formplugin.tool;

import static kd.tmc.fbp.TestHost.id;
import static kd.tmc.fbp.TestHost.rows;
import static kd.tmc.fbp.TestHost.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.tmc.fbp.TestHost;

class TmcCopyDataPluginTest {

    /**
     * bos_formmeta rows whose number names the entity the tool should copy.
     */
    private DynamicObject loanType;
    private DynamicObject bankType;

    @BeforeEach
    void declare() {
        TestHost.reset("bos_formmeta number:String name:String",
                "demo_loan bill=billno amount:BigDecimal remark:String plan{ seq:Integer note:String }",
                "demo_bank number:String name:String");
        loanType = save("bos_formmeta", "number", "demo_loan");
        bankType = save("bos_formmeta", "number", "demo_bank");
    }

    /**
     * Opens the tool as a child of bos_portal with a new plug-in instance, so views do not share
     * plug-in state.
     */
    private static FormView tool() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("fbp_copydata");
        param.setParentFormId("bos_portal");
        return FormView.open(param, new TmcCopyDataPlugin());
    }

    /** Picks the form type and the record as the user does, then sets the options given. */
    private static FormView pick(DynamicObject type, DynamicObject record, Object... options) {
        FormView tool = tool();
        tool.getModel().setValue("sourcebill", type.getPkValue());
        tool.click("select");
        // Closes the list the select click opened and returns the record's primary key as the
        // chosen row; the first test checks that this fills the select field with the key.
        tool.closeForm(tool.lastShown(), rows(record.getPkValue()));
        // Options are read as name and value pairs, so pick(type, record, "count", 3) sets count
        // to 3.
        for (int i = 0; i < options.length; i += 2) {
            tool.getModel().setValue((String) options[i], options[i + 1]);
        }
        return tool;
    }

    /**
     * Reloads the entity every 10 ms until it holds count records or 10 seconds pass, then returns
     * whatever is stored. Callers still assert the size, so a timeout shows up as a wrong count.
     */
    private static List<DynamicObject> waitFor(String entity, int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        List<DynamicObject> stored = DataStore.loadAll(entity, null);
        while (stored.size() < count && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            stored = DataStore.loadAll(entity, null);
        }
        return stored;
    }

    @Test
    void copiesTheRecordCountTimesWithNewBillNumbers() throws InterruptedException {
        // Three copies with random numbering give four loan records. Each copy gets Tmc-Copy- plus
        // digits as its bill number and keeps the amount, and the original keeps L-1.
        DynamicObject loan = save("demo_loan", "billno", "L-1", "amount", "500.00");
        FormView tool = pick(loanType, loan, "count", 3, "isramnumber", true);
        ListShowParameter list = (ListShowParameter) tool.shownForms.get(0);
        assertEquals("demo_loan", list.getBillFormId());
        assertEquals(String.valueOf(loan.getPkValue()), tool.getModel().getValue("select"));

        tool.invokeOperation("copy");
        assertEquals("复制成功", tool.messages.get(0));
        List<DynamicObject> stored = waitFor("demo_loan", 4);
        assertEquals(4, stored.size());
        List<DynamicObject> copies = stored.stream().filter(d -> !d.getPkValue().equals(loan.getPkValue())).collect(Collectors.toList());
        assertEquals(3, copies.size());
        copies.forEach(c -> assertTrue(c.getString("billno").matches("Tmc-Copy-\\d+")));
        copies.forEach(c -> assertEquals(0, c.getBigDecimal("amount").compareTo(loan.getBigDecimal("amount"))));
        assertEquals("L-1", DataStore.load("demo_loan", id(loan)).getString("billno"));
    }

    @Test
    void randomTextEntryCopiesAndPlainEntityNumber() throws InterruptedException {
        DynamicObject loan = TestHost.save("demo_loan", "billno", "L-2", "remark", "R");
        DynamicObject row = loan.getDynamicObjectCollection("plan").addNew();
        row.set("note", "first");
        loan.getDynamicObjectCollection("plan").addNew().set("note", "second");
        SaveServiceHelper.save(new DynamicObject[]{loan});
        // Random text on remark makes each copy's remark the original text plus 32 hex digits and
        // more digits. With entc 2 the plan entry gains two copies of its first row, giving first,
        // second, first, first. Without random numbering, billno stays L-2.
        pick(loanType, loan, "count", 1, "ramprops", "remark", "entprop", "plan", "entc", 2).invokeOperation("copy");
        DynamicObject copy = waitFor("demo_loan", 2).get(1);
        assertTrue(copy.getString("remark").matches("R[0-9a-f]{32}\\d+"));
        assertEquals("L-2", copy.getString("billno"));
        List<String> notes = copy.getDynamicObjectCollection("plan").stream().map(r -> r.getString("note")).collect(Collectors.toList());
        assertEquals(Arrays.asList("first", "second", "first", "first"), notes);

        // demo_bank has a number field rather than a bill number, and random numbering writes the
        // Tmc-Copy- prefix into it.
        DynamicObject bank = save("demo_bank", "number", "BK", "name", "Bank");
        pick(bankType, bank, "count", 2, "isramnumber", true).invokeOperation("copy");
        List<DynamicObject> banks = waitFor("demo_bank", 3);
        assertEquals(2, banks.stream().filter(b -> b.getString("number").startsWith("Tmc-Copy-")).count());
    }

    @Test
    void largeCountsAreSavedInBatches() throws InterruptedException {
        DynamicObject loan = save("demo_loan", "billno", "L-3");
        // 1001 copies plus the original must all be stored, giving 1002 records even when the
        // count is large.
        pick(loanType, loan, "count", 1001).invokeOperation("copy");
        assertEquals(1002, waitFor("demo_loan", 1002).size());
    }

    @Test
    void emptyTypeOrRecordStopsTheCopy() {
        // With no type, or with a type but no record, the copy stops with a message naming the
        // empty required fields, and no loan is saved.
        FormView noType = tool();
        noType.invokeOperation("copy");
        assertEquals("请填写“sourcebill、select”。", noType.messages.get(0));

        FormView noRecord = tool();
        noRecord.getModel().setValue("sourcebill", loanType.getPkValue());
        noRecord.getModel().setValue("count", 2);
        noRecord.invokeOperation("copy");
        assertEquals("请填写“select”。", noRecord.messages.get(0));
        assertTrue(DataStore.loadAll("demo_loan", null).isEmpty());
    }

    @Test
    void poolSizeComesFromTheAppParameter() {
        // The pool size is 4 by default and follows the fbp app parameter TmcCopyDataTaskCount.
        // The finally block sets it back to 4 so later tests see the default.
        assertEquals(4, TmcCopyDataPlugin.getTaskCount());
        SystemParamServiceHelper.setAppCustomParameter("fbp", "TmcCopyDataTaskCount", "2");
        try {
            assertEquals(2, TmcCopyDataPlugin.getTaskCount());
        } finally {
            SystemParamServiceHelper.setAppCustomParameter("fbp", "TmcCopyDataTaskCount", "4");
        }
    }
}
