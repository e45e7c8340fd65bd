/*
 * Checks that a form opened with no parent form is refused with a message and stays closed, while
 * the same form under the portal opens. The exceptions checked are entities declared func, which
 * open without a parent, and the unit_test system property, where only the value tmc lifts the
 * refusal.
 */
package kd.tmc.fbp.formplugin.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.mvc.FormView;
import kd.tmc.fbp.TestHost;

class TmcCheckAccessFormPluginTest {

    private static final String REFUSED = "不允许通过超链接直接打开页面。";

    @BeforeEach
    void declare() {
        // demo_tool is declared func so it can show the exception for function entities.
        TestHost.reset("demo_bill bill=billno", "demo_tool func");
    }

    private static FormView open(FormShowParameter param, String parent) {
        param.setParentFormId(parent);
        return FormView.open(param, new TmcCheckAccessFormPlugin());
    }

    private static FormShowParameter form(String formId) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formId);
        return param;
    }

    @Test
    void directOpenIsRefusedAndOpenFromAParentIsAllowed() {
        FormView direct = open(form("demo_bill"), null);
        assertFalse(direct.isOpened());
        assertEquals(Collections.singletonList(REFUSED), direct.messages);

        assertTrue(open(form("demo_bill"), "bos_portal").isOpened());
    }

    @Test
    void listsFunctionEntitiesAndUnitTestMode() {
        // For a list form an empty parent id counts as none.
        FormView list = open(ShowFormHelper.createShowListForm("demo_bill", false), "");
        assertFalse(list.isOpened());
        assertEquals(Collections.singletonList(REFUSED), list.messages);
        assertTrue(open(ShowFormHelper.createShowListForm("demo_bill", false), "bos_portal").isOpened());

        assertTrue(open(form("demo_tool"), null).isOpened());

        // The property is process-wide, so each case clears it in finally to keep other tests
        // under the normal rule.
        System.setProperty("unit_test", "tmc");
        try {
            assertTrue(open(form("demo_bill"), null).isOpened());
        } finally {
            System.clearProperty("unit_test");
        }
        System.setProperty("unit_test", "other");
        try {
            assertFalse(open(form("demo_bill"), null).isOpened());
        } finally {
            System.clearProperty("unit_test");
        }
    }
}
