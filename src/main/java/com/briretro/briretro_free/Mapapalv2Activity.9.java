package com.briretro.briretro_free;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that shows the map and can restore a running or paused trip from the server. The static
 * fields keep trip state shared with other classes for the whole process.
 */
public class Mapapalv2Activity extends Activity implements OnMapReadyCallback {
	public static String strTripID = "0", strDescription = "",
			strShare = "0";
	public static double dSpe = 0;
	public static String s_sid = "";

	private String sFile = "";
	private Double dLat;
	private Double dLng;
	private Long lStartTime;
	private String strLastTrip_id;

	private Boolean bPaused;
	private Boolean bStarted;
	private String sShareLink;

	/**
	 * Restores the trip strTripID-independent by strLastTrip_id: reloads its positions into
	 * AppStatus, then fetches status, share status, description and distance. Returns the trip
	 * status, or "" when it could not be read.
	 */
	private class Trip_restore extends AsyncTask<String, Void, String> {
		ProgressDialog progd;
		String desc = "";
		String status = "";
		String sharestatus_id = "";
		String trip_id = "0";
		Integer iCountPositions = 0;
		Double dDistance = 0.0;

		@Override
		protected void onPreExecute() {
			this.progd = new ProgressDialog(Mapapalv2Activity.this);
			this.progd.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			this.progd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			this.progd.setMessage(l("Restoring") + "...");
			this.progd.show();
		}

		@Override
		protected String doInBackground(String... arg0) {
			JSONObject json_all, json_data, positions_all, positions_data;
			JSONArray jarr;

			PositionData tmpPositionData = new PositionData();

			try {

				json_all = ServerTalk.trip_getpositions(
						"https://tracker.example/com/com.aspx",
						s_sid, strLastTrip_id);
				if (json_all != null) {
					json_data = json_all.getJSONObject("ret");
					if (json_data.getString("status").equals("ok")) {
						// the single-position fallback reads "pos" from here
						positions_all = json_data;
						boolean bSinglePosition = false;
						try {
							// Any exception in this block, even partway through the loop, switches
							// to the single-position fallback. Positions added before the failure
							// stay in arrPositionData.
							positions_all = positions_all.getJSONObject("positions");
							jarr = positions_all.getJSONArray("pos");
							int iPositions = 0;
							if (jarr != null)
								iPositions = jarr.length();

							for (int i = 0; i < iPositions; i++) {
								tmpPositionData = new PositionData();

								positions_data = jarr.getJSONObject(i);

								tmpPositionData.dLat = Double
										.valueOf(positions_data
												.getString("lat"));
								tmpPositionData.dLng = Double
										.valueOf(positions_data
												.getString("lng"));
								tmpPositionData.fSpeed = Float
										.valueOf(positions_data
												.getString("spe"));

								AppStatus.dLat = tmpPositionData.dLat;
								AppStatus.dLng = tmpPositionData.dLng;

								// The server sends a missing comment as the literal text "null",
								// not as JSON null.
								if (positions_data.getString("c")
										.equals("null"))
									tmpPositionData.sComment = "";
								else {
									tmpPositionData.sComment = positions_data
											.getString("c");
									AppStatus.iComments++;
									AppStatus.sComments += AppStatus.iComments
											+ ". "
											+ tmpPositionData.sComment
											+ "\n";
								}

								// An unparseable or missing timestamp leaves lTime at its default,
								// and the position is still added.
								try {
									SimpleDateFormat sdf = new SimpleDateFormat(
											"yyyy-MM-dd HH:mm:ss");
									sdf.setLenient(false);
									java.util.Date dt = sdf
											.parse(positions_data
													.getString("t_added"));
									tmpPositionData.lTime = dt.getTime();
								} catch (Exception e) {

								}

								AppStatus.arrPositionData
										.add(tmpPositionData);
								iCountPositions++;
							}
						} catch (Exception ex) {
							bSinglePosition = true;
						}

						if (bSinglePosition) {
							// we didn't get a usable list of positions,
							// so we try to fetch the old-style single position

							try {

								positions_data = positions_all
										.getJSONObject("pos");

								tmpPositionData.dLat = Double
										.valueOf(positions_data
												.getString("lat"));
								tmpPositionData.dLng = Double
										.valueOf(positions_data
												.getString("lng"));

								AppStatus.dLat = tmpPositionData.dLat;
								AppStatus.dLng = tmpPositionData.dLng;
								tmpPositionData.fSpeed = Float
										.valueOf(positions_data
												.getString("spe"));

								if (positions_data.getString("c")
										.equals("null"))
									tmpPositionData.sComment = "";
								else {
									tmpPositionData.sComment = positions_data
											.getString("c");
									// This resets the comment count to 1 but keeps appending to
									// the existing sComments text.
									AppStatus.iComments = 1;
									AppStatus.sComments = AppStatus.sComments
											+ AppStatus.iComments + ". "
											+ tmpPositionData.sComment + "\n";

								}

								SimpleDateFormat sdf = new SimpleDateFormat(
										"yyyy-MM-dd HH:mm:ss");
								sdf.setLenient(false);
								java.util.Date dt = sdf
										.parse(positions_data
												.getString("t_added"));
								tmpPositionData.lTime = dt.getTime();

								AppStatus.arrPositionData.add(tmpPositionData);
								iCountPositions++;

							} catch (JSONException ex) {
								AppStatus.log(Mapapalv2Activity.this,
										"JSONException:Trip_resume:en pos: " + ex.getMessage());
							} catch (Exception ex) {

								AppStatus.log(Mapapalv2Activity.this,
										"Exception:Trip_resume:en pos: " + ex.getMessage());
							}
						}
					}
				}

			} catch (JSONException e) {
				AppStatus.log(Mapapalv2Activity.this,
						"JSONException:Trip_resume " + e.getMessage());
			} catch (FacebookError e) {
				AppStatus.log(Mapapalv2Activity.this,
						"FacebookError:Trip_resume " + e.getMessage());
			} catch (Exception e) {

				AppStatus.log(Mapapalv2Activity.this, "Exception:Trip_resume "
						+ e.getMessage());

			}

			// This runs even when the position fetch above failed, so the status can still be
			// returned with zero positions.
			try {

				// also, we'll fetch some further info for the UI:
				// status, share status, description, distance

				json_all = ServerTalk.trip_get(
						"https://tracker.example/com/com.aspx",
						s_sid, strLastTrip_id, false);
				if (json_all != null) {
					json_data = json_all.getJSONObject("ret");
					if (json_data.getString("status").equals("ok")) {
						json_data = json_data.getJSONObject("trips");
						json_data = Util.parseJson(json_data
								.getString("trip"));

						sShareLink = json_data.getString("privatelink");

						desc = json_data.getString("desc");
						status = json_data.getString("status");

						String dst = "0";

						if (AppStatus.bUseMetric)
							dst = json_data.getString("dist_km");
						else
							dst = json_data.getString("dist_mph");

						// Accepts a decimal comma, for example "12,5" becomes "12.5", which
						// Double.valueOf can parse. If parsing still fails, dDistance stays 0.0.
						dst = dst.replace(",", ".");

						try {

							dDistance = Double.valueOf(dst);
						} catch (NumberFormatException e) {
							AppStatus
									.log(Mapapalv2Activity.this,
											"NumberFormatException:Trip_resume:doinbackgr "
													+ e.getMessage());
						}

						sharestatus_id = json_data
								.getString("sharestatus_id");
						trip_id = json_data.getString("trip_id");
						// Only a successful trip_get returns a non-empty status. Every failure
						// path ends in "".
						return status;

					} else
						return "";
				}

			} catch (JSONException e) {
				AppStatus.log(Mapapalv2Activity.this,
						"JSONException:Trip_resume:doinbackgr "
								+ e.getMessage());
			} catch (FacebookError e) {
				AppStatus.log(Mapapalv2Activity.this,
						"FacebookError:Trip_resume:doinbackgr " + e.getMessage());
			} catch (Exception e) {

				AppStatus.log(Mapapalv2Activity.this,
						"Exception:Trip_resume:doinbackgr " + e.getMessage());

			}

			return "";
		}

		@Override
		protected void onPostExecute(final String status) {
			try {
				// Dismiss is guarded on its own so that a dismiss failure does not skip the
				// restore below.
				try {
					this.progd.dismiss();

				} catch (Exception ex) {

				}
				// Only these two states restore a trip. Any other status, including "" on failure,
				// leaves the UI and services untouched.
				if (status.equals("running") || status.equals("paused")) {
					bPaused = status.equals("paused");

					strTripID = trip_id;
					strShare = sharestatus_id;
					AppStatus.iPosCounter = iCountPositions;
					// The status, comment and share link views are shown only when at least one
					// position was restored. Otherwise they are hidden.
					if (AppStatus.iPosCounter > 0) { // trip_getting is
														// successfull, we set
														// the first position
														// infos correspondently
						AppStatus.bGotFirstPos = true;
						bStarted = true;

						try {
							LinearLayout ll = (LinearLayout) findViewById(R.id.layout_status);
							ll.setVisibility(LinearLayout.VISIBLE);
							ll = (LinearLayout) findViewById(R.id.layout_comment);
							ll.setVisibility(LinearLayout.VISIBLE);
							TextView tv = (TextView) findViewById(R.id.textView_sharelink);
							tv.setVisibility(TextView.VISIBLE);

						} catch (Exception e) {

						}

					} else {
						try {
							LinearLayout ll = (LinearLayout) findViewById(R.id.layout_status);
							ll.setVisibility(LinearLayout.GONE);
							ll = (LinearLayout) findViewById(R.id.layout_comment);
							ll.setVisibility(LinearLayout.GONE);
							TextView tv = (TextView) findViewById(R.id.textView_sharelink);
							tv.setVisibility(TextView.GONE);
						} catch (Exception e) {
						}

					}

					// Keeps the previous description when the server sends the literal "null".
					if (!desc.equals("null"))
						strDescription = desc;

					// This backdates lStartTime so an elapsed timer continues from the trip's
					// recorded duration. For example, first 10:00:00 and last 10:30:00 give
					// tripTime 1,800,000 ms. With no positions, get() throws, and the start time
					// and distance are left unchanged.
					try {

						long lastTime = AppStatus.arrPositionData.get(
								AppStatus.arrPositionData.size() - 1).lTime;
						long firstTime = AppStatus.arrPositionData.get(0).lTime;
						final long tripTime = lastTime - firstTime;
						lStartTime = SystemClock.elapsedRealtime() - tripTime;
						AppStatus.dDistance = dDistance;
						dSpe = 0;
					} catch (Exception e) {
					}

					// MainService is always stopped first. Then exactly one of MainService or
					// PauseService is started, chosen by bPaused.
					try {

						Intent intent = new Intent(Mapapalv2Activity.this,
								MainService.class);
						stopService(intent);

					} catch (Exception e) {

					}

					try {

						if (!bPaused) {
							Intent intent = new Intent(
									Mapapalv2Activity.this,
									MainService.class);

							startService(intent);
						} else {
							Intent intent = new Intent(
									Mapapalv2Activity.this,
									PauseService.class);

							startService(intent);

						}

					} catch (Exception e) {

					}

					new UpdateTripThread().start();

					setUI_Started();

					save_user();
				}

			} catch (Exception ex) {
				AppStatus.log(Mapapalv2Activity.this,
						"Exception:Trip_resume:onpostexecute " + ex.getMessage());

			}

		}
	}

	/**
	 * Scales the picked image at sFile, uploads it, and reports the result. The server reply "ok"
	 * (any case) means success.
	 */
	private class upload_image extends AsyncTask<String, Void, String> {
		ProgressDialog progd;

		@Override
		protected void onPreExecute() {
			try {

				this.progd = new ProgressDialog(Mapapalv2Activity.this);
				this.progd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				this.progd.setMessage(l("Working...")); //$NON-NLS-1$
				this.progd.setCancelable(true);

				this.progd.show();
				AppStatus.log(Mapapalv2Activity.this,
						"##### upload_image:onPreExecute");

			} catch (Exception ex) {
				AppStatus.log(Mapapalv2Activity.this,
						"Exception:Upload_image:upload_image:onPreExecute "
								+ ex.getMessage());

			}

		}

		@Override
		protected String doInBackground(String... arg0) {

			// Keeps the original path so the upload can fall back to the unscaled file if scaling
			// or writing fails.
			String sNewFilename = sFile;
			AppStatus.log(Mapapalv2Activity.this,
					"##### upload_image:doInBackground:start");
			try {
				File myFile = new File(sFile);
				BitmapFactory.Options options = new BitmapFactory.Options();
				Bitmap bm = BitmapFactory.decodeFile(myFile.getAbsolutePath(),
						options);
				// The image is forced to 320x320, so the aspect ratio is not kept.
				Bitmap resized = Bitmap.createScaledBitmap(bm, 320, 320, true);
				File targetDir = Mapapalv2Activity.this.getFilesDir(); // return
																		// app
																		// directory
				File tempFile = new File(targetDir, "tempo_mapo_ups.jpg");
				FileOutputStream out = new FileOutputStream(tempFile);

				// PNG is lossless, so the quality value 90 has no effect here.
				resized.compress(Bitmap.CompressFormat.PNG, 90, out);

				out.flush();
				out.close();

				// From here on sFile points at the scaled temp file, and later uploads start from
				// that file.
				sFile = tempFile.getAbsolutePath();

			} catch (Exception ex) {
				sFile = sNewFilename;
			}

			String fileResult = "";
			try {
				fileResult = upload_image("https://tracker.example/com/com.aspx",
						s_sid, sFile);
				AppStatus.log(Mapapalv2Activity.this,
						"##### upload_image:doInBackground:efter upload");

				AppStatus.log(Mapapalv2Activity.this,
						"##### upload_image:doInBackground:end");
			} catch (Exception ex) {
				// On failure the exception message becomes the result and is shown after "Error
				// uploading image".
				fileResult = ex.getMessage();
				AppStatus.log(Mapapalv2Activity.this,
						"Exception:Upload_image:upload_image:doinBack "
								+ ex.getMessage());
			}
			return fileResult;
		}

		@Override
		protected void onPostExecute(String filename) {
			try {

				this.progd.dismiss();

				if (filename.equalsIgnoreCase("ok")) {

					Toast.makeText(getApplicationContext(),
							l("Image Successfully uploaded!"),
							Toast.LENGTH_LONG).show();
					// Refreshes the user picture only after a successful upload.
					new GetUserPictureThread().start();

				} else {
					Toast.makeText(getApplicationContext(),
							l("Error uploading image") + " " + filename,
							Toast.LENGTH_LONG).show();
				}
				AppStatus.log(Mapapalv2Activity.this,
						"##### upload_image:onPostExecute");
			} catch (Exception ex) {
				AppStatus.log(Mapapalv2Activity.this,
						"Exception:Upload_image:upload_image:onpost "
								+ ex.getMessage());
			}
		}

	}

}
