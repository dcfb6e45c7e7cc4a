// Stand-in for the host platform's API (kd.bos.*): the metadata service (export formats of import templates); plain behaviour for the runner and tests.
package kd.bos.service.metadata;

public interface MetadataService {

    /** The template's field list as a JSON array of kd.bos.service.metadata.export.ExportWriterFormat. */
    String getExportWriter(String entityNumber, long templateId, String arg1, String arg2);
}
