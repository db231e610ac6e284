/*
 * Sends a JSON body built from a parameter object, with headers that callers can extend, and
 * accepts any response body. A JSON object is returned as it is, a JSON array is wrapped under
 * "values", and any other text is wrapped under "value". Each parsing attempt starts only when the
 * one before it throws JSONException.
 */
package fr.welmevio.connectedpool.com.web;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import fr.welmevio.connectedpool.data_model.Log;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebRequest extends JsonObjectRequest {

    private JSONObject mParams;
    private Map<String, String> mHeaders=WebConstants.getDefaultHeaders();
    public WebRequest(int method, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // The superclass gets a null body because the body comes from mParams through the getBody
        // override.
        super(method, url, null, listener, errorListener);
        setShouldCache(false);
        // The "default" tag lets a Volley RequestQueue cancel this request together with every
        // other request that has the same tag.
        setTag("default");
        mParams = WebConstants.getDefaultParams();
    }


      @Override
      public Map<String, String> getHeaders() {
          return mHeaders;
      }

      @Override
      public byte[] getBody() {
          byte[] body = null;
          try {
              // A null or empty params object sends no body at all. Otherwise the params' JSON
              // text is sent as UTF-8.
              if(mParams != null && mParams.length() >0)
                    body = mParams.toString().getBytes("utf-8");
              return body;
          } catch (UnsupportedEncodingException e) {
              return null;
          }
      }

      public void addHeaders(Map<String, String> headers){
          mHeaders.putAll(headers);
      }

    public void addParams(JSONObject params){
        // Replaces the default params entirely, so keys are not merged.
        this.mParams = params;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse( NetworkResponse response) {

        try {
            String jsonString =
                    new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers, "UTF-8"));

            JSONObject jsonObj = new JSONObject(jsonString);

            // A response that has an "err" key is only logged, indented by four spaces, and is
            // still delivered as a success.
            if(jsonObj.opt("err")!=null) Log.e("error", jsonObj.toString(4));
            return Response.success(jsonObj, HttpHeaderParser.parseCacheHeaders(response));

        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));}
        catch (JSONException je){
            JSONObject json=new JSONObject();
            JSONArray jsonArray;
            try {
                // Example: a body of [1,2] becomes {"values":[1,2]}.
                jsonArray=new JSONArray(new String(response.data,
                        HttpHeaderParser.parseCharset(response.headers, "UTF-8")));
                json.put("values",jsonArray);
                return Response.success(json, HttpHeaderParser.parseCacheHeaders(response));
            }catch (UnsupportedEncodingException e){
                    return Response.error(new ParseError(e));
            } catch (JSONException e) {
                    // Neither an object nor an array: return the raw text.
                try {
                    // Here no default charset is passed, so Volley's parseCharset falls back to
                    // ISO-8859-1 when the headers name none. Example: a body of OK becomes
                    // {"value":"OK"}.
                    String jsonString = new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers));

                    JSONObject jsonObj1=new JSONObject();
                    jsonObj1.put("value", jsonString);

                    return Response.success(jsonObj1, HttpHeaderParser.parseCacheHeaders(response));

                } catch (UnsupportedEncodingException e2) {
                    return Response.error(new ParseError(e2));
                } catch (JSONException e2) {
                    return Response.error(new ParseError(e2));
                }
            }
        }
    }
}
