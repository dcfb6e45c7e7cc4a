// Stand-in for the host platform's API (kd.bos.*): the list data exporter; writes a real xlsx with poi for the runner and tests.
package kd.bos.mvc.export;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.UUID;

import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.bos.service.metadata.export.ExportWriterFormat;

/**
 * One sheet laid out as an import template: row 1 the sheet name, row 2 the field keys, row 3 the
 * field captions; data rows follow. getRow counts rows from 1 and creates a missing row.
 * flush writes the workbook to <java.io.tmpdir>/<file id>/<fileName>.xlsx and gives the url
 * "tempfile/download.do?id=<file id>&name=<fileName>.xlsx" (name url-encoded).
 */
public class ListDataExporter {

    private final SXSSFWorkbook workbook;
    private final SXSSFSheet sheet;

    public ListDataExporter(String sheetName, List<ExportWriterFormat> formats, boolean exportAll) {
        workbook = new SXSSFWorkbook(-1);
        sheet = workbook.createSheet(sheetName);
        getRow(1).createCell(0).setCellValue(sheetName);
        SXSSFRow keys = getRow(2);
        SXSSFRow names = getRow(3);
        if (formats != null) {
            for (int i = 0; i < formats.size(); i++) {
                ExportWriterFormat format = formats.get(i);
                keys.createCell(i).setCellValue(format.getKey());
                names.createCell(i).setCellValue(format.getName());
            }
        }
    }

    public SXSSFRow getRow(int rowNum) {
        SXSSFRow row = sheet.getRow(rowNum - 1);
        if (row == null) {
            row = sheet.createRow(rowNum - 1);
        }
        return row;
    }

    public String flush(String fileName, int timeoutMinutes) {
        String fileId = "tempfile-" + UUID.randomUUID();
        String name = fileName + ".xlsx";
        try {
            Path dir = Files.createDirectories(Paths.get(System.getProperty("java.io.tmpdir"), fileId));
            try (OutputStream out = Files.newOutputStream(dir.resolve(name))) {
                workbook.writeAvoidingTempFiles(out);
            }
            workbook.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return "tempfile/download.do?id=" + fileId + "&name=" + URLEncoder.encode(name, StandardCharsets.UTF_8);
    }
}
