// Stand-in for the Puru cloud (stubs/cloud): the OAuth side. It makes a service-account key (or
// reuses the one a former run left in run/, so a program started then keeps working across a
// restart), writes the key file the program is given through GOOGLE_APPLICATION_CREDENTIALS,
// answers the JWT-bearer grant at the key's token_uri after checking the assertion's signature,
// and checks the access tokens it issued: they are JWTs signed with that key, so a token issued
// before a restart still passes. Not Google's token server.
'use strict';

const crypto = require('node:crypto');
const fs = require('node:fs');
const path = require('node:path');

const { json, form } = require('./http');

const JWT_BEARER = 'urn:ietf:params:oauth:grant-type:jwt-bearer';
const TOKEN_SECONDS = 3600;
const CLOCK_SKEW_SECONDS = 300;
// google-auth-library puts Google's token audience in the assertion whatever the key's token_uri
// says, so the stand-in accepts that audience as well as its own token URI. It is only compared.
const GOOGLE_TOKEN_AUDIENCE = 'https://oauth2.googleapis.com/token';

function b64json(part) {
  return JSON.parse(Buffer.from(part, 'base64url').toString('utf8'));
}

function createOAuth({ baseUrl, projectId, keyFile }) {
  const tokenUri = `${baseUrl}/token`;
  const former = fs.existsSync(keyFile) ? JSON.parse(fs.readFileSync(keyFile, 'utf8')) : null;
  const key = former && former.project_id === projectId ? former : {
    type: 'service_account',
    project_id: projectId,
    private_key_id: crypto.randomBytes(20).toString('hex'),
    private_key: crypto.generateKeyPairSync('rsa', {
      modulusLength: 2048,
      privateKeyEncoding: { type: 'pkcs8', format: 'pem' },
      publicKeyEncoding: { type: 'spki', format: 'pem' },
    }).privateKey,
    client_email: `pacs-ace@${projectId}.stand-in.example`,
    client_id: String(crypto.randomInt(1e9, 1e10)),
  };
  key.auth_uri = `${baseUrl}/auth`;
  key.token_uri = tokenUri;
  const publicKey = crypto.createPublicKey(key.private_key);
  fs.mkdirSync(path.dirname(keyFile), { recursive: true });
  fs.writeFileSync(keyFile, JSON.stringify(key, null, 2), { mode: 0o600 });

  /** A JWT signed with the key: the access tokens this stand-in issues. */
  function signJwt(claims) {
    const head = Buffer.from(JSON.stringify({ alg: 'RS256', typ: 'JWT', kid: key.private_key_id })).toString('base64url');
    const body = Buffer.from(JSON.stringify(claims)).toString('base64url');
    const signature = crypto.sign('RSA-SHA256', Buffer.from(`${head}.${body}`), key.private_key);
    return `${head}.${body}.${signature.toString('base64url')}`;
  }

  /** The claims of a JWT signed with the key, or an error text. */
  function verifyJwt(jwt) {
    const parts = String(jwt || '').split('.');
    if (parts.length !== 3) return { error: 'not a JWT' };
    let header;
    let claims;
    try {
      header = b64json(parts[0]);
      claims = b64json(parts[1]);
    } catch {
      return { error: 'JWT parts are not JSON' };
    }
    if (header.alg !== 'RS256') return { error: `unsupported alg ${header.alg}` };
    if (header.kid && header.kid !== key.private_key_id) return { error: 'unknown key id' };
    const signed = crypto.verify('RSA-SHA256', Buffer.from(`${parts[0]}.${parts[1]}`),
      publicKey, Buffer.from(parts[2], 'base64url'));
    if (!signed) return { error: 'invalid JWT signature' };
    if (claims.iss !== key.client_email) return { error: 'issuer is not this service account' };
    const now = Math.floor(Date.now() / 1000);
    if (typeof claims.exp !== 'number' || claims.exp + CLOCK_SKEW_SECONDS < now) return { error: 'JWT has expired' };
    if (typeof claims.iat === 'number' && claims.iat - CLOCK_SKEW_SECONDS > now) return { error: 'JWT issued in the future' };
    return { claims };
  }

  function mount(app) {
    app.route('POST', '/token', (req, res) => {
      const params = form(req);
      if (params.grant_type !== JWT_BEARER) {
        return json(res, 400, { error: 'unsupported_grant_type', error_description: `grant_type ${params.grant_type}` });
      }
      const { claims, error } = verifyJwt(params.assertion);
      if (error) return json(res, 400, { error: 'invalid_grant', error_description: error });
      if (claims.aud !== tokenUri && claims.aud !== GOOGLE_TOKEN_AUDIENCE) {
        return json(res, 400, { error: 'invalid_grant', error_description: 'audience is not this token endpoint' });
      }
      const now = Math.floor(Date.now() / 1000);
      const accessToken = signJwt({ iss: key.client_email, scope: claims.scope || '', iat: now, exp: now + TOKEN_SECONDS,
        jti: crypto.randomBytes(12).toString('base64url') });
      return json(res, 200, { access_token: accessToken, expires_in: TOKEN_SECONDS, token_type: 'Bearer' });
    });
  }

  /** The bearer token of a request (header, or the access_token query parameter). */
  function bearer(req) {
    const header = req.headers.authorization || '';
    const m = /^Bearer\s+(.+)$/i.exec(header);
    return m ? m[1].trim() : (req.query.access_token || null);
  }

  /**
   * Whether the request carries a token this stand-in issued (or a self-signed JWT of the
   * service account): a JWT signed with the key that has not expired; otherwise answers 401 and
   * returns false.
   */
  function authorize(req, res) {
    const token = bearer(req);
    if (token && !verifyJwt(token).error) return true;
    json(res, 401, {
      error: { code: 401, status: 'UNAUTHENTICATED', message: token ? 'Invalid or expired access token' : 'Missing access token' },
    });
    return false;
  }

  return { key, keyFile, tokenUri, mount, authorize };
}

module.exports = { createOAuth };
