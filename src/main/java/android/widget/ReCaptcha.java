/*
 * Shows a server-supplied captcha image and checks the user's answer, both off the main thread
 * through AsyncTask. showChallengeAsync stores the challenge, fetches the image through ServerApi,
 * decodes its Base64 payload and displays it at double size. verifyAnswerAsync sends the stored
 * challenge with the answer, saves any returned token on the session, and passes back a
 * replacement challenge when the server gives one. Both calls share the challenge field, which the
 * server may replace, so getChallenge reflects the latest value.
 */
package android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;

import app.friends.App;
import app.friends.AppConfig;
import app.friends.ServerApi;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import util.AsyncRunner;
import network.Base64Decoder;

import org.json.JSONObject;

public class ReCaptcha extends ImageView {
	
	private String challenge;
	
	public interface OnShowChallengeListener {
		
		public abstract void onChallengeShown(boolean shown);
	}
	
	public interface OnVerifyAnswerListener {

		public abstract void onAnswerVerified(boolean success, String challenge);
	}

	public ReCaptcha(Context context) {
		super(context);
	}

	public ReCaptcha(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ReCaptcha(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private Bitmap decodeChallengeImage(String challenge) throws IOException {
		Bitmap bitmap = null;
		// The request uses the challenge field, not the parameter. On an error status the field is
		// overwritten with the server's new challenge and null is returned, so the listener sees a
		// failure and getChallenge gives the new value.
		JSONObject res=ServerApi.getCpImage(this.challenge);
		if (res!=null){
			String status=res.optString("status");
			if (status!=null) {
				if (status.equals("success")) {
					String image_data=res.optString("image");
					bitmap=decodeBase64Image(image_data);
				} else if (status.equals("error")){
					// an error response carries a replacement challenge
					this.challenge=res.optString("cpc");
				}
			}
		}
		return bitmap;
	}

	private Bitmap decodeBase64Image(String image_data) {
		byte[] data_blob = Base64Decoder.decode(image_data);
		InputStream is = new ByteArrayInputStream(data_blob);
		return BitmapFactory.decodeStream(is);
	}

	public final String getChallenge() {
		return challenge;
	}

	public final String getLanguageCode() {
		return AppConfig.language;
	}

	public final void showChallengeAsync(String challenge, final OnShowChallengeListener listener) {
		// The field is assigned before the empty check, so an empty argument still replaces the
		// stored challenge before the exception is thrown.
		this.challenge = challenge;
		if (TextUtils.isEmpty(challenge))
			throw new IllegalArgumentException("challenge cannot be null or empty");
		setImageDrawable(null);

		AsyncTask<String, Void, Bitmap> task=new AsyncTask<String, Void, Bitmap>(){
			protected Bitmap doInBackground(String... challenge) {
				Bitmap result = null;
				try {
					result = decodeChallengeImage(challenge[0]);
				} catch (IOException e) {
					Log.e("GvCaptcha", "A protocol or network connection problem has occurred", e);
				}
				return result;
			}

			protected void onPostExecute(Bitmap result) {
				if (result == null){
					if (listener != null)
						listener.onChallengeShown(false);
				} else {
					// The image is shown at twice its size, e.g. 150x50 becomes 300x100, and the
					// original bitmap is recycled once the scaled copy exists.
					Bitmap scaled = Bitmap.createScaledBitmap(result, result.getWidth() * 2, result.getHeight() * 2, true);
					result.recycle();
					setImageBitmap(scaled);
					if (listener != null)
						listener.onChallengeShown(true);
				}
			}
		};
		AsyncRunner.execute(task, new String[]{this.challenge});
	}

	public final void verifyAnswerAsync(final String answer, final OnVerifyAnswerListener listener) {
		AsyncTask<String, Void, HashMap> task=new AsyncTask<String, Void, HashMap>(){

			protected HashMap doInBackground(String... challenge) {
				JSONObject res;
				Boolean verified;
				HashMap map=new HashMap();
				verified = false;
				String status;
				res=ServerApi.verifyCp(challenge[0],answer);
				if (res!=null){
					status=res.optString("status");
					if ((status!=null)&&(status.equals("success"))) {
						String token_str=res.optString("t");
						if ((token_str!=null)&&(token_str.length()>0)){
							// An empty token leaves the session untouched but still counts as
							// verified.
							App.session.setToken(token_str);
						}
						verified = true;
					} else {
						String cpc=res.optString("cpc");
						if ((cpc!=null)&&(cpc.length()>0)){
							map.put("challenge", cpc);
						}
					}
				}
				// "result" is always present; "challenge" is added only when verification fails
				// and the server returns a non-empty one, so the listener otherwise receives null.
				map.put("result", verified);
				return map;
			}

			protected void onPostExecute(HashMap map) {
				Boolean verified=(Boolean) map.get("result");
				String cpc=(String) map.get("challenge");
				if (listener != null)
					listener.onAnswerVerified(verified, cpc);
			}

		};
		// Sends the current challenge field, which a failed image fetch may have replaced.
		AsyncRunner.execute(task, new String[]{challenge});
	}
}
