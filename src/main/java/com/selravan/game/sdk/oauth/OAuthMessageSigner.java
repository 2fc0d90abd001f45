package com.selravan.game.sdk.oauth;

import oauth.signpost.signature.HmacSha1MessageSigner;

/**
 * The platform's OAuth signature method, HMAC-SHA1.
 */
public class OAuthMessageSigner extends HmacSha1MessageSigner
{
}
