/*
 * Sends an HTTP request built from an HttpTaskDefinition through OkHttp, repeating it until a
 * success status or the retry limit, and reports the outcome as a TaskExecutionResponse. The
 * method and URI choose the request builder, the definition's headers are copied onto it, and its
 * Content-Type header also sets the body's media type. After the last try, output expressions in
 * the definition are resolved against the DAG context. A transport IOException ends the calls at
 * once and is returned as a failed response.
 */
package com.zenmedex.wfexecutor.tasks;

import com.zenmedex.api.wf.tasks.HttpTaskDefinition;
import com.zenmedex.api.wf.tasks.TaskDefinition;
import com.zenmedex.wfexecutor.DagExecutionContext;
import com.zenmedex.wfexecutor.api.TaskExecutionResponse;
import com.zenmedex.wfexecutor.api.TaskInterface;
import com.zenmedex.wfexecutor.tasks.tasklogger.TaskLogger;
import com.zenmedex.wfexecutor.utils.expressionhandlers.ExpressionHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpTask  extends BaseTask  implements TaskInterface {
  public static final String JSON_MEDIA_TYPE = "application/json; charset=utf-8";

  public HttpTask(final HttpTaskDefinition httpTaskDefinition,
                  final Map<String, String> wfEnvVars,
                  final TaskLogger taskLogger) {
    super(httpTaskDefinition, wfEnvVars, taskLogger);
  }

  /**
   * One client per task instance, reused for every try of this task's calls.
   */
  private final OkHttpClient client = new OkHttpClient();

  @Override
  public TaskExecutionResponse doExecute(final DagExecutionContext context, final TaskDefinition taskDefinition) {
    HttpTaskDefinition httpTaskDefinition = (HttpTaskDefinition) taskDefinition;
    // Takes the definition's Content-Type header when present, else the JSON default;
    // MediaType.get throws IllegalArgumentException on a malformed value, and this line sits
    // outside the try block.
    MediaType mediaType = MediaType.get(
      Optional.ofNullable(httpTaskDefinition).map(HttpTaskDefinition::getHeaders).map(m -> m.get("Content-Type")).orElse(JSON_MEDIA_TYPE));
    try {
      int tryNumber = 1;
      long maxRetries = httpTaskDefinition.getMaxRetries();
      boolean successful = false;
      Request.Builder requestBuilder = null;
      taskLogger.logInfo(String.format("executing ref: %s, requestBody body: %s, uri : %s, method: %s, header: %s", context.getWorkflowId(), httpTaskDefinition.getData(), httpTaskDefinition.getUri(), httpTaskDefinition.getMethod(), httpTaskDefinition.getHeaders()));
      switch (httpTaskDefinition.getMethod().toUpperCase()) {
        case "POST":
          requestBuilder = new Request.Builder()
            .url(httpTaskDefinition.getUri())
            .post(RequestBody.create(mediaType, httpTaskDefinition.getData()));
          break;
        case "GET":
          requestBuilder = new Request.Builder()
            .url(httpTaskDefinition.getUri()).get();
          break;
        case "DELETE":
          requestBuilder = new Request.Builder()
            .url(httpTaskDefinition.getUri()).delete();
          break;
        case "PUT":
          requestBuilder = new Request.Builder()
            .url(httpTaskDefinition.getUri())
            .put(RequestBody.create(mediaType, httpTaskDefinition.getData()));
          break;
        default:
          // Any other method, such as PATCH or HEAD, sends the data as its body when there is any.
          requestBuilder = new Request.Builder()
            .url(httpTaskDefinition.getUri())
            .method(httpTaskDefinition.getMethod().toUpperCase(),
              httpTaskDefinition.getData() == null ? null : RequestBody.create(mediaType, httpTaskDefinition.getData()));
          break;
      }

      // addHeader appends rather than replaces, so each map entry becomes one request header.
      if (httpTaskDefinition.getHeaders() != null) {
        for (Map.Entry<String, String> header : httpTaskDefinition.getHeaders().entrySet()) {
          requestBuilder.addHeader(header.getKey(), header.getValue());
        }
      }
      String responseBody = null;
      Map<String, String> headers = new HashMap<>();

      // Runs at least once. With maxRetries 3 and only failures: try 1 checks 1<3, try 2 checks
      // 2<3, try 3 checks 3<3 and stops, so maxRetries counts total calls, and a value of 0 or 1
      // still makes one call.
      do {
        Response response = client.newCall(requestBuilder.build())
          .execute();
        responseBody = response.body().string();
        taskLogger.logInfo(String.format("ext ref: %s, responsecode: %d, response body: %s", context.getWorkflowId(), response.code(), responseBody));
        successful = response.isSuccessful();
        // Header names from every try are merged into one map; a later try overwrites an earlier
        // value of the same name, and response.header keeps only the last value of a repeated
        // header.
        response.headers().names().stream().forEach(h -> headers.put(h, response.header(h)));
      } while (tryNumber++ < maxRetries
        && !successful
      );
      if (httpTaskDefinition.getOutputs() != null && !httpTaskDefinition.getOutputs().isEmpty()) {
        // Outputs are resolved only when the responses carried at least one header.
        if (!headers.isEmpty()) {
          httpTaskDefinition.getOutputs().entrySet().stream().forEach(entry -> {
            String reducedValue = ExpressionHandler.replaceExpression(entry.getValue(), context);
            // Writes the resolved value back into the definition's own outputs map, which is then
            // passed to the response.
            entry.setValue(reducedValue);
          });
        }
      }
      // succeeded reflects only the final try's status, true for codes 200 to 299.
      return TaskExecutionResponse.builder().succeeded(successful)
        .outputs(httpTaskDefinition.getOutputs()).build();
    } catch (IOException e) {
      taskLogger.logError("Got an error making a call to" + e);
      return TaskExecutionResponse.builder().succeeded(false)
        .exception(e).build();
    }
  }
}
