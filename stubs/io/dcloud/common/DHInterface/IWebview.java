// Stand-in for the HTML5 runtime's webview (a host program not available here): it runs the JS it is given.
package io.dcloud.common.DHInterface;

public interface IWebview {
    void evalJS(String js);
}
