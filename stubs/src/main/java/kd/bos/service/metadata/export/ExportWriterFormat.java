// Stand-in for the host platform's API (kd.bos.*): an export column format (field key and caption); plain bean for the runner and tests.
package kd.bos.service.metadata.export;

public class ExportWriterFormat {

    private String key;
    private String name;

    public ExportWriterFormat() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
