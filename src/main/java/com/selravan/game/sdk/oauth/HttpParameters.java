package com.selravan.game.sdk.oauth;

/**
 * Extra OAuth parameters signed with a request.
 */
public class HttpParameters extends oauth.signpost.http.HttpParameters
{
}
