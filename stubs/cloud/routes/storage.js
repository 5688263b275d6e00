// Stand-in for the Puru cloud (stubs/cloud): the Cloud Storage JSON API calls the program makes
// (host given to it by the puru.cloud.storage-host setting): bucket get, object get, media download
// and upload (simple media and multipart). The buckets are those the data file's clusters
// name; objects are kept in memory, as they were uploaded, and served from there. A portal (or a
// test playing one) uploads its files through the same API. Not Google Cloud Storage.
'use strict';

const crypto = require('node:crypto');
const { json } = require('../lib/http');

const CRC32C_TABLE = Array.from({ length: 256 }, (_, n) => {
  let c = n;
  for (let k = 0; k < 8; k++) c = c & 1 ? (c >>> 1) ^ 0x82f63b78 : c >>> 1;
  return c >>> 0;
});

/** Base64 of the big-endian CRC32C of the bytes, as the JSON API gives it. */
function crc32c(bytes) {
  let c = 0xffffffff;
  for (const b of bytes) c = CRC32C_TABLE[(c ^ b) & 0xff] ^ (c >>> 8);
  const out = Buffer.alloc(4);
  out.writeUInt32BE((c ^ 0xffffffff) >>> 0);
  return out.toString('base64');
}

function notFound(res, message) {
  return json(res, 404, { error: { code: 404, message } });
}

function badRequest(res, message) {
  return json(res, 400, { error: { code: 400, message } });
}

/** The parts of a multipart/related body: [{ headers, body }]. */
function multipartParts(req) {
  const m = /boundary="?([^";]+)"?/i.exec(req.headers['content-type'] || '');
  if (!m) return null;
  const delimiter = Buffer.from(`--${m[1]}`);
  const parts = [];
  let at = req.body.indexOf(delimiter);
  while (at >= 0) {
    const start = at + delimiter.length;
    if (req.body.slice(start, start + 2).toString() === '--') break;
    const next = req.body.indexOf(delimiter, start);
    if (next < 0) break;
    const raw = req.body.slice(start, next);
    const split = raw.indexOf('\r\n\r\n');
    const headers = raw.slice(0, split).toString('utf8').trim();
    let body = raw.slice(split + 4);
    if (body.slice(-2).toString() === '\r\n') body = body.slice(0, -2);
    parts.push({ headers, body });
    at = next;
  }
  return parts;
}

function mount(app, { data, oauth, baseUrl }) {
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
  /** "bucket/name" -> { resource, bytes } */
  const objects = new Map();
  let generation = Date.now() * 1000;

  function store(bucket, metadata, bytes, contentType) {
    const name = metadata.name;
    const now = new Date().toISOString();
    const gen = String(++generation);
    const path = `b/${encodeURIComponent(bucket)}/o/${encodeURIComponent(name)}`;
    const resource = {
      kind: 'storage#object',
      id: `${bucket}/${name}/${gen}`,
      selfLink: `${baseUrl}/storage/v1/${path}`,
      mediaLink: `${baseUrl}/download/storage/v1/${path}?generation=${gen}&alt=media`,
      name,
      bucket,
      generation: gen,
      metageneration: '1',
      contentType: metadata.contentType || contentType || 'application/octet-stream',
      storageClass: 'STANDARD',
      size: String(bytes.length),
      md5Hash: crypto.createHash('md5').update(bytes).digest('base64'),
      crc32c: crc32c(bytes),
      etag: Buffer.from(gen).toString('base64'),
      timeCreated: now,
      updated: now,
      timeStorageClassUpdated: now,
    };
    if (metadata.metadata) resource.metadata = metadata.metadata;
    objects.set(`${bucket}/${name}`, { resource, bytes });
    return resource;
  }

  /** The bucket named in the request, or null after answering 404. */
  function bucketOf(req, res) {
    if (buckets.has(req.params.bucket)) return req.params.bucket;
    notFound(res, 'The specified bucket does not exist.');
    return null;
  }

  app.route('GET', '/storage/v1/b/:bucket', (req, res) => {
    if (!oauth.authorize(req, res)) return;
    const bucket = buckets.get(req.params.bucket);
    if (!bucket) return notFound(res, 'The specified bucket does not exist.');
    return json(res, 200, bucket);
  });

  /** The object named in the request, or null after answering. */
  function objectOf(req, res) {
    if (!oauth.authorize(req, res)) return null;
    const bucket = bucketOf(req, res);
    if (!bucket) return null;
    const object = objects.get(`${bucket}/${req.params.object}`);
    if (!object) notFound(res, `No such object: ${bucket}/${req.params.object}`);
    return object || null;
  }

  app.route('GET', '/storage/v1/b/:bucket/o/*object', (req, res) => {
    const object = objectOf(req, res);
    if (object) json(res, 200, object.resource);
  });

  app.route('GET', '/download/storage/v1/b/:bucket/o/*object', (req, res) => {
    const object = objectOf(req, res);
    if (!object) return;
    const { resource, bytes } = object;
    res.writeHead(200, {
      'Content-Type': resource.contentType,
      'Content-Length': bytes.length,
      'x-goog-generation': resource.generation,
      'x-goog-metageneration': resource.metageneration,
      'x-goog-hash': `crc32c=${resource.crc32c},md5=${resource.md5Hash}`,
      ETag: resource.etag,
    });
    res.end(bytes);
  });

  app.route('POST', '/upload/storage/v1/b/:bucket/o', (req, res) => {
    if (!oauth.authorize(req, res)) return;
    const bucket = bucketOf(req, res);
    if (!bucket) return;
    const type = req.query.uploadType;
    if (type === 'media') {
      if (!req.query.name) return badRequest(res, 'name is required');
      return json(res, 200, store(bucket, { name: req.query.name }, req.body, req.headers['content-type']));
    }
    if (type === 'multipart') {
      const parts = multipartParts(req);
      if (!parts || parts.length !== 2) return badRequest(res, 'multipart body needs metadata and media parts');
      let metadata;
      try { metadata = JSON.parse(parts[0].body.toString('utf8')); } catch { return badRequest(res, 'metadata is not JSON'); }
      if (!metadata.name && req.query.name) metadata.name = req.query.name;
      if (!metadata.name) return badRequest(res, 'name is required');
      const mediaType = /content-type:\s*(.+)/i.exec(parts[1].headers);
      return json(res, 200, store(bucket, metadata, parts[1].body, mediaType && mediaType[1].trim()));
    }
    return badRequest(res, `unsupported uploadType ${type}`);
  });

  return { buckets, objects };
}

module.exports = { mount };
