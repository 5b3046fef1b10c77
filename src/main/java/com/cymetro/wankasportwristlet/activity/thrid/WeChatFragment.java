/*
 * Drives the WeChat Sport bind screen. It logs in through the WeChat SDK, trades the returned auth
 * code for a union id in a background request, then asks the server whether that union id is
 * subscribed. From the answer it shows the login, querying, subscribe or unbind state. The union
 * id lives in WeChatCallbackHub, which AlertDialogActivity's WeChat listener also writes, and
 * bound caches the last subscription answer, with null meaning not yet known. SDK responses reach
 * onResp because the fragment registers with the hub in onCreate and unregisters in onDestroy.
 */
package com.cymetro.wankasportwristlet.activity.thrid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;

import com.cymetro.wankasportwristlet.AppConfig;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.api.b.WeChatCallbackHub;
import com.cymetro.wankasportwristlet.api.b.a.AccessTokenRequest;
import com.cymetro.wankasportwristlet.api.b.a.SubscribeStateRequest;
import com.cymetro.wankasportwristlet.api.base.AsyncRequestTask;
import com.cymetro.wankasportwristlet.api.base.HttpException;
import com.cymetro.wankasportwristlet.util.DialogHelper;
import com.cymetro.wankasportwristlet.util.FileUtils;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.OpenWebview;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChatFragment extends Fragment implements View.OnClickListener, IWXAPIEventHandler {

	private IWXAPI wxApi;
	private ThridPartyOAuthActivity.BindState loginState;
	private ThridPartyOAuthActivity.BindState subscribeState;
	private ThridPartyOAuthActivity.BindState unbindState;
	private ThridPartyOAuthActivity.BindState queryingState;
	/**
	 * Kept in fields so onDestroy can stop a request that is still running.
	 */
	private AsyncRequestTask<String> unionIdTask;
	private AsyncRequestTask<String> stateTask;
	/**
	 * Tri-state: null until the subscription query answers, then true for subscribed; a parse or
	 * network failure is stored as false.
	 */
	private Boolean bound;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		wxApi = WXAPIFactory.createWXAPI(getActivity(), AppConfig.wechatAppIdSecondary, false);
		wxApi.registerApp(AppConfig.wechatAppIdSecondary);
		// When wxApi.isWXAppInstalled() is false, a dialog is shown. Any dismissal finishes the whole activity,
		// but the states below are still built.
		if (!wxApi.isWXAppInstalled()) {
			// 未安装微信客户端
			final AlertDialog dialog = DialogHelper.buildDialogByRes(getActivity(), R.string.no_install_wechat,
					R.string.weixin_no_install_my, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case AlertDialog.BUTTON_POSITIVE:
								// Opens the download page in a browser; the dismiss listener below
								// still finishes the activity afterwards.
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://weixin.qq.com/m")));
								break;
							}
						}
					}, new int[]{R.string.wanka_317, R.string.MainActivity_quXiao});
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					getActivity().finish();
				}
			});
			dialog.show();
		}

		loginState = new ThridPartyOAuthActivity.BindState(R.string.title_we_chat, R.drawable.wechat_login,
				R.string.wechat_login_info, R.string.login_we_chat);

		subscribeState = new ThridPartyOAuthActivity.BindState(R.string.title_we_chat, R.drawable.wechat_bind,
				R.string.wechat_subscribe_info, R.string.we_chat_subscribe);

		// Built once here, with its link made clickable by buildUnbindText.
		unbindState = new ThridPartyOAuthActivity.BindState(R.string.title_we_chat, R.drawable.wechat_bind,
				buildUnbindText(), R.string.we_chat_unbind);

		queryingState = new ThridPartyOAuthActivity.BindState(R.string.title_we_chat, R.drawable.wechat_bind,
				R.string.wechat_subscribe_info, R.string.we_chat_query_bind_state_ing);

		WeChatCallbackHub.getInstance().registerObserver(this);
	}

	/**
	 * Replaces the first span of the styled string resource with a ClickableSpan over the same
	 * range that opens the official account, drawn red without underline; with no span the text is
	 * returned as is. Example: a span on characters 10 to 14 becomes a link over exactly 10 to 14.
	 */
	private Spannable buildUnbindText() {
		CharSequence text = getText(R.string.wechat_unbind_info);
		Spannable spannable = new SpannableString(text);
		// Only spans[0] is replaced; any further spans keep their own styling.
		Object[] spans = spannable.getSpans(0, spannable.length(), Object.class);
		if (spans.length > 0) {
			Object span = spans[0];
			int spanStart = spannable.getSpanStart(span);
			int spanEnd = spannable.getSpanEnd(span);
			spannable.removeSpan(span);
			spannable.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					openOfficialAccount();
				}

				@Override
				public void updateDrawState(TextPaint ds) {
					ds.setColor(getResources().getColor(R.color.red));
					ds.setUnderlineText(false);
				}
			}, spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spannable;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Clearing bound makes refreshState query the server again on each resume, so a
		// subscription made in WeChat in the meantime shows up.
		bound = null;
		refreshState();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops both request tasks before leaving the hub and detaching the SDK client.
		FileUtils.cancelOrClose(unionIdTask, stateTask);
		WeChatCallbackHub.getInstance().unregisterObserver(this);
		wxApi.detach();
	}

	/**
	 * Decision order: no union id shows the login state; a union id with bound unknown starts the
	 * subscription query, which shows the querying state and calls refreshState again when done; a
	 * known bound shows unbind or subscribe. The query sets bound before calling back, so the
	 * second call never starts another query.
	 */
	private void refreshState() {
		final ThridPartyOAuthActivity activity = (ThridPartyOAuthActivity) getActivity();
		if (activity != null) {

			// Captured as final so the query uses the union id current when it starts.
			final String unionId = WeChatCallbackHub.getUnionId();

			if (TextUtils.isEmpty(unionId)) {
				activity.updateState(loginState);
			} else {
				if (bound == null) {
					stateTask = new AsyncRequestTask<String>() {

						@Override
						public void onError(HttpException e, String source) {
							handleError(e, source);
						}

						@Override
						public String run() throws HttpException {
							return fetchSubscribeState();
						}

						@Override
						protected void onPostExecute(String result) {
							handleResult(result);
						}

						@Override
						protected void onPreExecute() {
							activity.updateState(queryingState);
						}

						protected String fetchSubscribeState() throws HttpException {
							return new SubscribeStateRequest(unionId).execute();
						};

						protected void handleResult(String result) {
							try {
								// Example: a body of {"state":true} sets bound to true and leads
								// to the unbind state; a body without a state value throws and
								// counts as not subscribed.
								bound = new JSONObject(result).getBoolean("state");
							} catch (JSONException e) {
								e.printStackTrace();
								bound = false;
							}
							refreshState();
						}

						protected void handleError(HttpException e, String result) {
							// A failed request is treated as not subscribed, so the screen leaves
							// the querying state and shows the subscribe button.
							bound = false;
							refreshState();
						};

					};
					stateTask.execute();

				} else {
					if (bound) {
						activity.updateState(unbindState);
					} else {
						activity.updateState(subscribeState);
					}
				}
			}

		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_bind_unbind:
			// Follows refreshState: with no union id a press logs in; while the query is pending
			// bound is null and the press is ignored.
			if (TextUtils.isEmpty(WeChatCallbackHub.getUnionId())) {
				loginWeChat();
			} else if (bound != null) {
				if (bound) {
					// Unbinding only forgets the union id locally; refreshState then shows the
					// login state.
					WeChatCallbackHub.setUnionId("");
					refreshState();
				} else {
					// Not subscribed, so the press opens the official account to subscribe there.
					openOfficialAccount();
				}
			}
			break;
		}
	}

	private void openOfficialAccount() {
		// The served SDK has no JumpToBizProfile: the official account's profile link is opened in
		// WeChat instead.
		OpenWebview.Req message = new OpenWebview.Req();
		message.url = "http://we.qq.com/d/YOUR_PROFILE_EXT";
		wxApi.sendReq(message);
	}

	private void loginWeChat() {
		SendAuth.Req req = new SendAuth.Req();
		// Requests the user-info scope; the result comes back later through onResp rather than
		// from sendReq.
		req.scope = "snsapi_userinfo";
		req.state = "login_wx";
		wxApi.sendReq(req);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(final BaseResp resp) {
		// Only a SendAuth.Resp with errCode 0 starts the exchange;
		// every other response is ignored.
		if (resp instanceof SendAuth.Resp && resp.errCode == 0) {
			// Trades the auth code for a union id off the main thread; on success refreshState
			// finds the new id and starts the subscription query.
			unionIdTask = new AsyncRequestTask<String>() {

				@Override
				public void onError(HttpException e, String source) {
					handleError(e, source);
				}

				@Override
				public String run() throws HttpException {
					return fetchAccessToken();
				}

				@Override
				protected void onPostExecute(String result) {
					handleResult(result);
				}

				@Override
				protected void onPreExecute() {
					((ThridPartyOAuthActivity) getActivity()).updateState(queryingState);
				}

				protected String fetchAccessToken() throws HttpException {
					SendAuth.Resp wechatResp = (SendAuth.Resp) resp;
					// The request is built from the code of the response.
					return new AccessTokenRequest(wechatResp.code).execute();
				};

				protected void handleResult(String result) {
					try {
						// A reply without unionid throws and leaves the stored id unchanged, so
						// refreshState shows the state that held before the login.
						WeChatCallbackHub.setUnionId(new JSONObject(result).getString("unionid"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					refreshState();
				}

				protected void handleError(HttpException e, String result) {
					// On failure the stored id is untouched, and refreshState replaces the
					// querying state with the one that matches it.
					refreshState();
				};
			};
			unionIdTask.execute();
		}
	}

}
