// Stand-in for the Puru cloud (stubs/cloud): the Cloud Storage JSON API calls the program makes
// (host given to it by the puru.cloud.storage-host setting). The buckets are those the data file's
// clusters name; objects are those the program uploads. Not Google Cloud Storage.
'use strict';

const crypto = require('node:crypto');
const zlib = require('node:zlib');
const { json } = require('../lib/http');

/** The parts ({ headers, data }) of a multipart/related body, gzip-encoded or not. */
function multipart(req) {
  const boundary = /boundary="?([^";]+)"?/.exec(req.headers['content-type'] || '');
  if (!boundary) return [];
  const body = req.headers['content-encoding'] === 'gzip' ? zlib.gunzipSync(req.body) : req.body;
  const delimiter = Buffer.from(`--${boundary[1]}`);
  const parts = [];
  for (let at = body.indexOf(delimiter); at !== -1;) {
    const next = body.indexOf(delimiter, at + delimiter.length);
    if (next === -1) break;
    const part = body.subarray(at + delimiter.length + 2, next - 2);
    const split = part.indexOf('\r\n\r\n');
    parts.push({ headers: part.subarray(0, split).toString('utf8'), data: part.subarray(split + 4) });
    at = next;
  }
  return parts;
}

function mount(app, { data, oauth }) {
  const created = new Date().toISOString();
  /** bucket name -> bucket resource */
  const buckets = new Map();
  for (const cluster of Object.values(data.clusters)) {
    if (!cluster.bucketName || buckets.has(cluster.bucketName)) continue;
    buckets.set(cluster.bucketName, {
      kind: 'storage#bucket',
      id: cluster.bucketName,
      name: cluster.bucketName,
      projectNumber: String(parseInt(crypto.createHash('sha1').update(cluster.projectId).digest('hex').slice(0, 10), 16)),
      location: String(cluster.region || 'US').toUpperCase(),
      storageClass: 'STANDARD',
      metageneration: '1',
      timeCreated: created,
      updated: created,
      etag: 'CAE=',
    });
  }

  app.route('GET', '/storage/v1/b/:bucket', (req, res) => {
    if (!oauth.authorize(req, res)) return;
    const bucket = buckets.get(req.params.bucket);
    if (!bucket) return json(res, 404, { error: { code: 404, message: 'The specified bucket does not exist.' } });
    return json(res, 200, bucket);
  });

  /** "bucket/object name" -> { resource, bytes } */
  const objects = new Map();

  // Multipart upload (metadata JSON, then the media), as Storage.create(BlobInfo, byte[]) sends it.
  app.route('POST', '/upload/storage/v1/b/:bucket/o', (req, res) => {
    if (!oauth.authorize(req, res)) return;
    const { bucket } = req.params;
    if (!buckets.has(bucket)) return json(res, 404, { error: { code: 404, message: 'The specified bucket does not exist.' } });
    const parts = req.query.uploadType === 'multipart' ? multipart(req) : [];
    let meta = null;
    try { meta = parts.length === 2 ? JSON.parse(parts[0].data.toString('utf8')) : null; } catch { meta = null; }
    if (!meta || !meta.name) return json(res, 400, { error: { code: 400, message: 'expected a multipart upload with the object name' } });
    const bytes = Buffer.from(parts[1].data);
    const now = new Date().toISOString();
    const generation = String(Date.now() * 1000);
    const resource = {
      ...meta,
      kind: 'storage#object',
      id: `${bucket}/${meta.name}/${generation}`,
      bucket,
      contentType: meta.contentType || (/content-type:\s*(\S+)/i.exec(parts[1].headers) || [])[1] || 'application/octet-stream',
      size: String(bytes.length),
      md5Hash: crypto.createHash('md5').update(bytes).digest('base64'),
      generation,
      metageneration: '1',
      timeCreated: now,
      updated: now,
    };
    objects.set(`${bucket}/${meta.name}`, { resource, bytes });
    return json(res, 200, resource);
  });

  return { buckets, objects };
}

module.exports = { mount };
