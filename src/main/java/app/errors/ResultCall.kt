package app.errors

import okhttp3.Request
import okhttp3.ResponseBody
import okio.Timeout
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Converter
import retrofit2.Response
import java.io.IOException

/**
 * Wraps a call so that it always succeeds with an [ApiResult]: a 2xx reply becomes
 * [ApiResult.Success], any other reply [ApiResult.ApiError] with the error body converted, and a
 * network failure [ApiResult.ApiError] with code 0 and the failure's message.
 */
class ResultCall<S : Any, E : Any>(
        private val delegate: Call<S>,
        private val errorBodyConverter: Converter<ResponseBody, E>
) : Call<ApiResult<S, E>> {

    override fun enqueue(callback: Callback<ApiResult<S, E>>) {
        delegate.enqueue(object : Callback<S> {
            override fun onResponse(call: Call<S>, response: Response<S>) {
                callback.onResponse(this@ResultCall, Response.success(toResult(response)))
            }

            override fun onFailure(call: Call<S>, t: Throwable) {
                val result: ApiResult<S, E> = ApiResult.ApiError(ErrorResponse(message = t.message ?: t.toString()), 0)
                callback.onResponse(this@ResultCall, Response.success(result))
            }
        })
    }

    private fun toResult(response: Response<S>): ApiResult<S, E> {
        val body = response.body()
        if (response.isSuccessful) {
            @Suppress("UNCHECKED_CAST")
            return ApiResult.Success(body ?: Unit as S)
        }
        val error = response.errorBody()?.let { raw ->
            try {
                errorBodyConverter.convert(raw) as? ErrorResponse
            } catch (e: Exception) {
                null
            }
        }
        return ApiResult.ApiError(error, response.code())
    }

    override fun execute(): Response<ApiResult<S, E>> = try {
        Response.success(toResult(delegate.execute()))
    } catch (e: IOException) {
        Response.success(ApiResult.ApiError(ErrorResponse(message = e.message ?: e.toString()), 0))
    }

    override fun clone(): Call<ApiResult<S, E>> = ResultCall(delegate.clone(), errorBodyConverter)
    override fun isExecuted(): Boolean = delegate.isExecuted
    override fun cancel() = delegate.cancel()
    override fun isCanceled(): Boolean = delegate.isCanceled
    override fun request(): Request = delegate.request()
    override fun timeout(): Timeout = delegate.timeout()
}
