/*
 * Builds a people request whose path is people/{guid}/{selector}, with query parameters kept in
 * the inherited _parameters. The setters only store values; buildEndpoint reads the guid and
 * selector when the URL is built. The response is parsed by SelravanPeopleResponse.
 */
package com.selravan.game.sdk.osapi.people;

import android.net.Uri;

import com.selravan.game.sdk.osapi.SelravanRequest;

import java.util.Arrays;

import okhttp3.Response;

public final class SelravanPeopleRequest extends SelravanRequest<SelravanPeopleResponse>
{
	private String _guid;
	private String _selector;

	public SelravanPeopleRequest(boolean isTokenRequired)
	{
		super(isTokenRequired);

		// The default field list, which the two-argument constructor repeats when activeSub is
		// false.
		_parameters.put("fields", Arrays.asList("id", "nickname", "profileUrl", "thumbnailUrl", "userType", "grade", "languagesSpoken"));
	}

	public SelravanPeopleRequest(boolean isTokenRequired, boolean activeSub)
	{
		super(isTokenRequired);
		if (activeSub) {
			_parameters.put("fields", Arrays.asList("id", "nickname", "profileUrl", "thumbnailUrl", "userType", "grade", "languagesSpoken", "activeSub"));
		} else {
			_parameters.put("fields", Arrays.asList("id", "nickname", "profileUrl", "thumbnailUrl", "userType", "grade", "languagesSpoken"));
		}
	}

	@Override
	protected void buildEndpoint(Uri.Builder builder)
	{
		// appendEncodedPath does not encode its argument, so the guid and selector must already be
		// URL-safe. Set both before the endpoint is built.
		builder.appendEncodedPath("people");
		builder.appendEncodedPath(_guid);
		builder.appendEncodedPath(_selector);
	}

	@Override
	protected SelravanPeopleResponse getSelravanResponse(Response response)
	{
		return new SelravanPeopleResponse(response);
	}

	public void setCount(int count)
	{
		// The paging values are stored under "count" and "startIndex" next to "fields".
		_parameters.put("count", count);
	}

	public void setGuid(String guid)
	{
		_guid = guid;
	}

	public void setSelector(String selector)
	{
		_selector = selector;
	}

	public void setStartIndex(int startIndex)
	{
		_parameters.put("startIndex", startIndex);
	}
}
