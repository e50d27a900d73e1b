package com.obvirix.snapclap;

import com.obvirix.snapclap.vision.VisionRequest;
import com.obvirix.snapclap.vision.VisionResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Cloud Vision REST API: the images:annotate request, with the API key as its query parameter.
 */
public interface IVisionApi {
    @POST("v1/images:annotate")
    Call<VisionResponse> analyzeLabels(@Query("key") String key, @Body VisionRequest request);
}
