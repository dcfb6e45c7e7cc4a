// Stand-in for the host platform's API (kd.bos.*): the page cache of a form; plain behaviour for the runner and tests.
package kd.bos.form;

public interface IPageCache {
    void put(String key, String value);

    String get(String key);
}
