/*
 * Wraps each Retrofit call with an error-body converter so callers receive ApiResult, while bodies
 * are converted as successType.
 */
package app.errors

import java.lang.reflect.Type
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Converter

/** Adapts calls so that their responses are delivered as [ApiResult]. */
class ResultCallAdapter<S : Any, E : Any>(
        private val successType: Type,
        private val errorBodyConverter: Converter<ResponseBody, E>
) : CallAdapter<S, Call<ApiResult<S, E>>> {

    /**
     * Retrofit picks the success-body converter from this type, not from ApiResult.
     */
    override fun responseType(): Type = successType

    override fun adapt(call: Call<S>): Call<ApiResult<S, E>> {
        return ResultCall(call, errorBodyConverter)
    }

}
