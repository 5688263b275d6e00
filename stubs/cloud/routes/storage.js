// Stand-in for the Puru cloud (stubs/cloud): the Cloud Storage JSON API calls the program makes
// (host given to it by the puru.cloud.storage-host setting). The buckets are those the data file's
// clusters name. Not Google Cloud Storage.
'use strict';

const crypto = require('node:crypto');
const { json } = require('../lib/http');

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

  return { buckets };
}

module.exports = { mount };
