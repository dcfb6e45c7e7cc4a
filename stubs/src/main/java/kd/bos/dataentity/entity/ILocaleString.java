// Stand-in for the host platform's API (kd.bos.*): a text in the user's language.
package kd.bos.dataentity.entity;

public interface ILocaleString {
    String getLocaleValue();
}
