/*
 * Wraps JSON text as an org.json object or array, whichever parser accepts it, and can present an
 * object as an array.
 */
package com.alibaba.dts.shade.com.mashape.unirest.http;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonNode {
   private JSONObject jsonObject;
   private JSONArray jsonArray;
   private boolean array;

   /**
    * Object parsing is tried first, then array; for example "[1,2]" fails as an object and sets
    * array true, while null or whitespace-only text yields an empty object.
    */
   public JsonNode(String jsonString) {
      if (jsonString != null && !"".equals(jsonString.trim())) {
         try {
            this.jsonObject = new JSONObject(jsonString);
         } catch (JSONException objectException) {
            try {
               this.jsonArray = new JSONArray(jsonString);
               this.array = true;
            } catch (JSONException arrayException) {
               // Text that parses as neither kind ends in a RuntimeException wrapping the array
               // parse error.
               throw new RuntimeException(arrayException);
            }
         }
      } else {
         this.jsonObject = new JSONObject();
      }

   }

   public JSONObject getObject() {
      return this.jsonObject;
   }

   public JSONArray getArray() {
      JSONArray result = this.jsonArray;
      if(!this.array) {
         // A fresh one-element array is built on every call when the node holds an object.
         result = new JSONArray();
         result.put(this.jsonObject);
      }

      return result;
   }

   public boolean isArray() {
      return this.array;
   }

   @Override
   public String toString() {
      if(this.isArray()) {
         return this.jsonArray == null?null:this.jsonArray.toString();
      } else {
         return this.jsonObject == null?null:this.jsonObject.toString();
      }
   }
}
