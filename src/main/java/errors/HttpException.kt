package errors

import java.io.IOException

/** An HTTP answer outside 2xx; statusCode is its status. */
class HttpException(val statusCode: Int, cause: Throwable? = null) : IOException("HTTP $statusCode", cause)
