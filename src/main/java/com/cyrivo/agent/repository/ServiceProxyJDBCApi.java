package com.cyrivo.agent.repository;

import com.cyrivo.agent.repository.model.VirtualJDBC;
import com.yago.retrofit2.Call;
import com.yago.retrofit2.http.Body;
import com.yago.retrofit2.http.GET;
import com.yago.retrofit2.http.Header;
import com.yago.retrofit2.http.POST;
import com.yago.retrofit2.http.Query;

/**
 * The statements are kept by the proxy under the context hash and index that RequestRetrofitJDBCInterceptor sends
 */
public interface ServiceProxyJDBCApi {

    @POST("/jdbc/statements")
    Call<Void> recordStatementJDBC(@Query("statement") String statement, @Header("X-YAGO-TRACE-ID") String traceId, @Body VirtualJDBC virtualJDBC);

    @GET("/jdbc/statements")
    Call<VirtualJDBC> queryJDBC(@Header("X-YAGO-TRACE-ID") String traceId);
}
