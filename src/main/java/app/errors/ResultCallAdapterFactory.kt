package app.errors

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Converter
import retrofit2.Retrofit
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * Lets suspend service methods return ApiResult<S, E>: Retrofit sees them as Call<ApiResult<S, E>>
 * and this factory hands back a [ResultCallAdapter]. Error bodies are read as [ErrorResponse].
 */
class ResultCallAdapterFactory : CallAdapter.Factory() {

    override fun get(returnType: Type, annotations: Array<out Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        if (getRawType(returnType) != Call::class.java || returnType !is ParameterizedType) return null
        val resultType = getParameterUpperBound(0, returnType)
        if (getRawType(resultType) != ApiResult::class.java || resultType !is ParameterizedType) return null
        val successType = getParameterUpperBound(0, resultType)
        @Suppress("UNCHECKED_CAST")
        val errorConverter = retrofit.nextResponseBodyConverter<ErrorResponse>(null, ErrorResponse::class.java, annotations)
                as Converter<ResponseBody, Any>
        return ResultCallAdapter<Any, Any>(successType, errorConverter)
    }
}
