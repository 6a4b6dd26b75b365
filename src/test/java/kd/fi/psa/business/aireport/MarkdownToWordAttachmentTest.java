/*
 * Converts a short Markdown text into a Word file attached to psa_aireportlog bill 7; the text has
 * a heading, bold text, a list item and a table. It then reads the attachment row and the stored
 * file bytes back and checks the document with Apache POI. It also checks that blank Markdown is
 * refused with a wrapped message.
 */
package kd.fi.psa.business.aireport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Database;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Markdown turned into a .docx attached to a bill, read back from the file service.
 */
class MarkdownToWordAttachmentTest {

    @Test
    void attachMarkdownAsWord() throws IOException {
        String markdown = "# 财务分析\n营收增长 **12%**。\n- 现金充足\n| 项目 | 金额 |\n|---|---|\n| 收入 | 100 |\n";
        // The returned url links the bos_attachment row to the file content row; the name "报告"
        // comes back with ".docx" appended.
        String url = new MarkdownToWordAttachmentService().attachMarkdownAsWord("psa_aireportlog", 7L, "attachmentpanel", markdown, "报告");

        DynamicObject attachment = QueryServiceHelper.queryOne("bos_attachment", "name,url,attachkey",
                new QFilter("formid", "=", "psa_aireportlog").and("interid", "=", "7").toArray());
        assertEquals("报告.docx", attachment.getString("name"));
        assertEquals(url, attachment.getString("url"));
        byte[] bytes = (byte[]) Database.query("select fcontent from t_bos_file where furl = ?", url).rows.get(0)[0];
        try (XWPFDocument document = new XWPFDocument(new ByteArrayInputStream(bytes))) {
            // Empty paragraphs are dropped, so texts counts only paragraphs with text, while the
            // style check reads the unfiltered first paragraph. The bold markers vanish and the
            // list item gains a bullet prefix.
            List<String> texts = document.getParagraphs().stream().map(XWPFParagraph::getText)
                    .filter(text -> !text.isEmpty()).collect(Collectors.toList());
            assertEquals("财务分析", texts.get(0));
            assertEquals("Heading1", document.getParagraphs().get(0).getStyle());
            assertEquals("营收增长 12%。", texts.get(1));
            assertEquals("• 现金充足", texts.get(2));
            XWPFTable table = document.getTables().get(0);
            // The |---| separator line is not a row, so one header and one data line make two
            // rows.
            assertEquals(2, table.getNumberOfRows());
            assertEquals("收入", table.getRow(1).getCell(0).getText());
            assertEquals("100", table.getRow(1).getCell(1).getText());
        }

        // Content of only whitespace and a newline counts as empty.
        RuntimeException blank = assertThrows(RuntimeException.class,
                () -> new MarkdownToWordAttachmentService().attachMarkdownAsWord("psa_aireportlog", 7L, "attachmentpanel", " \n", "空"));
        assertEquals("将 Markdown 转换为 Word 并挂载到单据失败：Markdown 内容不能为空", blank.getMessage());
    }
}
