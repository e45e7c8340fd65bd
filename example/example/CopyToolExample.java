/*
 * Example: the platform's part of the copy records tool. It declares a bill, stores one record,
 * opens the tool form with TmcCopyDataPlugin in the stand-in host, picks the bill type and the
 * record, runs copy and prints what the form showed and how many records are stored.
 */
package example;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.FormView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.formplugin.tool.TmcCopyDataPlugin;

public class CopyToolExample {

    public static void main(String[] args) throws InterruptedException {
        // The entities are registered before any record of them is created, so newDynamicObject
        // below can build both records.
        EntityMetadataCache.register("bos_formmeta number:String name:String");
        EntityMetadataCache.register("demo_loanbill bill=billno org=org amount:BigDecimal remark:String");
        DynamicObject formType = BusinessDataServiceHelper.newDynamicObject("bos_formmeta");
        formType.set("number", "demo_loanbill");
        formType.set("name", "Demo loan bill");
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("demo_loanbill");
        bill.set("billno", "LB-001");
        bill.set("amount", "1000.00");
        // Both records are saved before the tool opens, so each has the primary key that
        // getPkValue reads later.
        SaveServiceHelper.save(new DynamicObject[]{formType, bill});

        FormShowParameter param = new FormShowParameter();
        param.setFormId("fbp_copydata");
        param.setParentFormId("bos_portal");
        FormView tool = FormView.open(param, new TmcCopyDataPlugin());
        // The stored form type's key goes into sourcebill, which picks demo_loanbill as the bill
        // type to copy.
        tool.getModel().setValue("sourcebill", formType.getPkValue());
        tool.click("select");
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.add(new ListSelectedRow(bill.getPkValue()));
        // Closing the form that select opened, with the picked rows, hands the stored bill back to
        // the tool as the chosen record.
        tool.closeForm(tool.lastShown(), picked);
        // With count 3 and one bill stored, the wait below looks for 1 + 3 = 4 demo_loanbill
        // records.
        tool.getModel().setValue("count", 3);
        tool.getModel().setValue("isramnumber", true);
        tool.invokeOperation("copy");

        // Polls every 20 ms for up to 10 seconds, so copies stored after invokeOperation returns
        // are still counted; after the deadline the output is printed anyway.
        long deadline = System.currentTimeMillis() + 10_000;
        while (QueryServiceHelper.query("demo_loanbill", "id", null).size() < 4 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        System.out.println("form showed: " + tool.messages);
        // Sorting by billno keeps the printed rows in a fixed order.
        for (DynamicObject row : DataStore.query("demo_loanbill", "billno,amount", null, "billno asc")) {
            System.out.println("stored: " + row.get("billno") + " " + row.get("amount"));
        }
        System.out.println("records stored: " + QueryServiceHelper.query("demo_loanbill", "id", null).size());
    }
}
