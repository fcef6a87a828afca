package qsbk.app.core.b.a;

/**
 * A server answer under the name the push files use.
 */
public class Response extends BaseResponse {

    public Response(BaseResponse answer) {
        super(answer.parent);
    }
}
