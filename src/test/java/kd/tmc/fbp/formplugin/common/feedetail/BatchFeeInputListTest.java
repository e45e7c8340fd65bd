/*
 * Tests BatchFeeInputList on list views of several bill forms. list() opens a list with a fresh
 * plugin; each test selects rows, invokes batchinput and reads the shown form, messages and
 * operations. On cfm_loanbill_b_l exactly one bill in status C must be selected, while for
 * demo_service the input page opens with nothing selected.
 */
package kd.tmc.fbp.formplugin.common.feedetail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormView;
import kd.bos.mvc.list.ListView;
import kd.tmc.fbp.TestHost;

class BatchFeeInputListTest {

    @BeforeEach
    void declare() {
        TestHost.reset();
    }

    /**
     * Opens a list of billFormId under parent form bos_portal with the plugin attached.
     */
    private static ListView list(String billFormId) {
        ListShowParameter param = ShowFormHelper.createShowListForm(billFormId, true);
        param.setParentFormId("bos_portal");
        return (ListView) FormView.open(param, new BatchFeeInputList());
    }

    /**
     * cfm_creditlimit rows carry a number instead of a bill number, and the second test shows the
     * plugin reads that number for such lists.
     */
    private static ListSelectedRow row(long pk, String status, String billNo, String number) {
        ListSelectedRow row = new ListSelectedRow(pk);
        row.setBillStatus(status);
        row.setBillNo(billNo);
        row.setNumber(number);
        return row;
    }

    @Test
    void oneAuditedBillOpensBatchInputAndSuccessRefreshes() {
        ListView list = list("cfm_loanbill_b_l");
        // The same pk selected twice counts as a single bill, so the input page opens.
        list.selectRows(row(5, "C", "LB-5", null), row(5, "C", "LB-5", null));
        list.invokeOperation("batchinput");
        FormShowParameter shown = list.lastShown();
        assertEquals("cfm_feebathcinput", shown.getFormId());
        assertEquals(OperationStatus.ADDNEW, shown.getStatus());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
        assertEquals("cfm_loanbill_b_l", shown.getCustomParam("billFormId"));
        assertEquals("LB-5", shown.getCustomParam("selectedRowBillNo"));

        // Closing with OK false adds no message; OK true shows the success message and refreshes
        // the list.
        list.closeForm(shown, Collections.singletonMap("OK", false));
        assertTrue(list.messages.isEmpty());
        list.closeForm(shown, Collections.singletonMap("OK", true));
        assertEquals("批量录入操作成功。", list.messages.get(0));
        assertEquals("refresh", list.operations.get(list.operations.size() - 1).getOperateKey());
    }

    @Test
    void selectionRulesAndOtherLists() {
        ListView list = list("cfm_loanbill_b_l");
        // Four attempts: nothing selected, two bills, a bill in status A, and a run made to fail.
        // The first three each add one message, the failed run adds none, and no form opens.
        list.invokeOperation("batchinput");
        list.selectRows(row(5, "C", "LB-5", null), row(6, "C", "LB-6", null));
        list.invokeOperation("batchinput");
        list.selectRows(row(5, "A", "LB-5", null));
        list.invokeOperation("batchinput");
        list.failNext("batchinput", "失败");
        list.invokeOperation("batchinput");
        assertEquals(Arrays.asList("请选择要执行的数据。", "不支持批量操作，请重新选择数据。", "请选择已审核的数据。"), list.messages);
        assertTrue(list.shownForms.isEmpty());

        // For credit limits the row's number, not its bill number, becomes selectedRowBillNo.
        ListView limits = list("cfm_creditlimit");
        limits.selectRows(row(7, "C", null, "CL-7"));
        limits.invokeOperation("batchinput");
        assertEquals("CL-7", limits.lastShown().getCustomParam("selectedRowBillNo"));

        // Other forms open the input page with no selection and with no bill number passed.
        ListView other = list("demo_service");
        other.invokeOperation("batchinput");
        assertEquals("demo_service", other.lastShown().getCustomParam("billFormId"));
        assertNull(other.lastShown().getCustomParam("selectedRowBillNo"));
    }
}
