package qsbk.app.core.b.a;

/**
 * A server answer under the name the live files use.
 */
public class ApiResponse extends Response {

    public ApiResponse(BaseResponse answer) {
        super(answer);
    }
}
