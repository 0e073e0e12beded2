// Stand-in for the metrics SDK's network result: status code, body, headers, or the failure.
package csdk.starlightmetrics.network;

import java.util.List;
import java.util.Map;

public class NetworkResponse {
    public final int code;
    public final byte[] body;
    public final Map<String, List<String>> headers;
    public final Throwable error;

    public NetworkResponse(int code, byte[] body, Map<String, List<String>> headers, Throwable error) {
        this.code = code;
        this.body = body;
        this.headers = headers;
        this.error = error;
    }
}
