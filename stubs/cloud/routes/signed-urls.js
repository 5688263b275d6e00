// Stand-in for the Puru cloud (stubs/cloud): downloads through Cloud Storage V4 signed URLs
// (GET /{bucket}/{object}?X-Goog-Algorithm=GOOG4-RSA-SHA256&...), as XrayImageService signs them
// with this run's service-account key. The signature and expiry are checked; the bytes are those
// the program uploaded (routes/storage.js). Not Google Cloud Storage.
'use strict';

const crypto = require('node:crypto');
const { json, send } = require('../lib/http');

const MAX_EXPIRES = 7 * 24 * 3600;

function mount(app, { oauth, storage }) {
  const publicKey = crypto.createPublicKey(oauth.key.private_key);

  function refuse(res, message) {
    return json(res, 403, { error: { code: 403, message } });
  }

  function download(bucket, req, res) {
    const q = req.query;
    const [rawPath, rawQuery = ''] = req.url.split('?');
    const date = /^(\d{8})T\d{6}Z$/.exec(q['X-Goog-Date'] || '');
    const expires = Number(q['X-Goog-Expires']);
    if (q['X-Goog-Algorithm'] !== 'GOOG4-RSA-SHA256' || !date || !q['X-Goog-Signature']) return refuse(res, 'not a V4 signed URL');
    const scope = `${date[1]}/auto/storage/goog4_request`;
    if (q['X-Goog-Credential'] !== `${oauth.key.client_email}/${scope}`) return refuse(res, 'unknown credential');
    if (q['X-Goog-SignedHeaders'] !== 'host') return refuse(res, 'only the host header may be signed');
    const signedAt = Date.parse(q['X-Goog-Date'].replace(/^(\d{4})(\d\d)(\d\d)T(\d\d)(\d\d)(\d\d)Z$/, '$1-$2-$3T$4:$5:$6Z'));
    if (!(expires > 0 && expires <= MAX_EXPIRES) || signedAt + expires * 1000 < Date.now()) return refuse(res, 'the signed URL has expired');

    const canonicalQuery = rawQuery.split('&').filter((p) => !p.startsWith('X-Goog-Signature=')).sort().join('&');
    const canonicalRequest = ['GET', rawPath, canonicalQuery, `host:${req.headers.host}`, '', 'host', 'UNSIGNED-PAYLOAD'].join('\n');
    const stringToSign = ['GOOG4-RSA-SHA256', q['X-Goog-Date'], scope,
      crypto.createHash('sha256').update(canonicalRequest).digest('hex')].join('\n');
    if (!crypto.verify('RSA-SHA256', Buffer.from(stringToSign), publicKey, Buffer.from(q['X-Goog-Signature'], 'hex'))) {
      return refuse(res, 'the signature does not match');
    }
    const object = storage.objects.get(`${bucket}/${req.params.object}`);
    if (!object) return json(res, 404, { error: { code: 404, message: 'No such object' } });
    return send(res, 200, object.bytes, object.resource.contentType);
  }

  // One route per bucket, so the path /{bucket}/{object} shadows none of the stand-in's other paths.
  for (const bucket of storage.buckets.keys()) {
    app.route('GET', `/${bucket}/*object`, (req, res) => download(bucket, req, res));
  }
}

module.exports = { mount };
