/*
 * Receives one HTTP body from Http, or null after a failure.
 */
package cn.wellevex.classes;

public interface HttpCallback {
    void Result(String res);
}
